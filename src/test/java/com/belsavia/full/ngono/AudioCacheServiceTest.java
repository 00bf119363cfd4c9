/*
 * Runs AudioCacheService end to end under Robolectric against a local HTTP server that serves a
 * whole track, a slow endless stream, an HTML page and a 404. Each test binds a service with
 * bind(), asks for downloads, then drives recorded start intents and the main looper through
 * runUntil until the cache reaches the state it checks. The server, the service controllers and
 * the static cache entry for audio_cache.dat are set up per test and torn down in stop(), so no
 * test sees another's downloads.
 */
package com.belsavia.full.ngono;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.belsavia.full.ngono.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Twenty thousand zero bytes: the body of the whole track, and the source of the 1000-byte
	 * chunks the slow handler writes.
	 */
	private static final byte[] TRACK = new byte[20000];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Controllers by service class name; bind() and runUntil add one per class, and stop()
	 * destroys every one.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Held at one until stop() counts it down, which is what ends the slow handler's write loop.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	/**
	 * Raised before each delivered start, so every startCommand gets its own id.
	 */
	private int startId;

	@Before
	public void startServer() throws IOException
	{
		// Port 0 lets the system pick a free port; base is built from the bound address once the
		// server has started.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/track.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, TRACK.length);
			exchange.getResponseBody().write(TRACK);
			exchange.close();
		});
		// A slow file: a thousand bytes every 20 ms until the client or the test goes away.
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// Declares 100 × 20000 = 2,000,000 bytes, while 1000 bytes per 20 ms reaches only
			// about 500,000 within the ten-second runUntil limit, so the download is still running
			// when the test cancels it.
			exchange.sendResponseHeaders(200, 100 * TRACK.length);
			try
			{
				while (!release.await(20, TimeUnit.MILLISECONDS))
				{
					exchange.getResponseBody().write(TRACK, 0, 1000);
					exchange.getResponseBody().flush();
				}
			}
			catch (InterruptedException | IOException ignored)
			{
			}
			exchange.close();
		});
		server.createContext("/page.html", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			// The text/html type, not the status, is what makes this a refused download; 4 is the
			// byte length of "<p/>".
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("<p/>".getBytes());
			exchange.close();
		});
		server.createContext("/missing.mp3", exchange -> {
			// A length of -1 sends no body, so only the 404 status reaches the client.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void stop()
	{
		for (ServiceController<? extends Service> controller : services.values())
		{
			controller.destroy();
		}
		// Lets a slow handler still looping on await return once the services are gone.
		release.countDown();
		server.stop(0);
		// Drops the cache held statically for audio_cache.dat, so the next test's bind starts
		// without this test's items.
		AudioCacheService.putCache("audio_cache.dat", null);
	}

	/**
	 * Binds a new AudioCacheService as a screen does and opens the shared cache file.
	 */
	@SuppressWarnings("unchecked")
	private AudioCacheService bind()
	{
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		// Stored under the class name so runUntil hands later start intents to this same instance
		// instead of building a second one.
		services.put(AudioCacheService.class.getName(), controller);
		// onBind returns a ServiceBinder whose serviceRef yields the service itself, as a bound
		// screen would get it.
		AudioCacheService service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceRef.get();
		service.switchFile("audio_cache.dat");
		return service;
	}

	/**
	 * Under Robolectric startService only records the intent: this hands each one to its service
	 * (one instance per class, as Android keeps it) and lets the main looper deliver the local
	 * broadcasts and task results, until done holds.
	 */
	private void runUntil(BooleanSupplier done) throws Exception
	{
		// Ten-second limit; each pass delivers one recorded start intent or sleeps 10 ms, then
		// idles the main looper.
		long deadline = System.currentTimeMillis() + 10000;

		while (!done.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Intent started = shadowOf(app).getNextStartedService();

			if (started != null)
			{
				String name = started.getComponent().getClassName();
				if (!services.containsKey(name))
				{
					services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
				}
				// withIntent sets the intent the service sees; startCommand then runs
				// onStartCommand with flags 0 and the next start id.
				services.get(name).withIntent(started).startCommand(0, ++startId);
			}
			else
			{
				Thread.sleep(10);
			}
			// Broadcasts and task results are posted to the main looper and run only when it is
			// idled.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void downloadedTrackIsSavedLoadedBackAndDeleted() throws Exception
	{
		AudioCacheService service = bind();
		String url = base + "/track.mp3";
		assertTrue(service.downloadFile(url));
		// The cache file appearing on disk shows the finished download has been recorded and
		// saved.
		runUntil(() -> app.getFileStreamPath("audio_cache.dat").exists());
		CacheItem item = service.getItem(url);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertTrue(item.available);
		File file = new File(service.getPath(item.fileName));
		assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));

		// A new process holds no maps; the screen's old file of its own is merged in and deleted.
		services.remove(AudioCacheService.class.getName()).destroy();
		shadowOf(app).clearStartedServices();
		// Clears the in-memory cache, so the next bind must read audio_cache.dat back from disk as
		// a restarted process would.
		AudioCacheService.putCache("audio_cache.dat", null);
		// A map written straight to the screen's old file, holding one queued entry the restarted
		// service has not seen.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setState("http://localhost/old.mp3", CacheState.QUEUED);
		old.save(app, "Audio515811_cache.dat");
		AudioCacheService restarted = bind();
		restarted.loadIfNotFound("Audio515811_cache.dat");
		// Waits for the merge: the first track still known, the old file's entry reported as
		// downloaded, and the old file deleted.
		runUntil(() -> restarted.isInCache(url) && restarted.isDownloaded("http://localhost/old.mp3")
			&& !app.getFileStreamPath("Audio515811_cache.dat").exists());
		// The restarted service maps the URL to the same path the first instance wrote to.
		assertEquals(file.getPath(), restarted.getPath(url));

		// A screen that is not bound deletes through the service's DELETE action.
		app.startService(new Intent("com.belsavia.full.ngono.AudioCache.action.DELETE", null, app, AudioCacheService.class)
			.putExtra("com.belsavia.full.ngono.extra.FROM_URI", url));
		// The recorded DELETE intent reaches the bound instance because runUntil finds its class
		// name already in services.
		runUntil(() -> !restarted.isInCache(url));
		assertFalse(file.exists());
		// Deleting keeps the item but returns it to READY.
		assertEquals(CacheState.READY, restarted.getItem(url).state);
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception
	{
		AudioCacheService service = bind();
		String url = base + "/slow.mp3";
		service.downloadFile(url);
		// The transfer writes to the final path plus .part; a non-empty part file shows bytes are
		// arriving.
		File part = new File(service.getPath(url) + ".part");
		runUntil(() -> part.length() > 0);
		service.cancelDownload(url);
		runUntil(() -> service.getItem(url).state == CacheState.CANCELLED);
		// Cancelling removes the partial file and never moves it to the final path.
		assertFalse(part.exists());
		assertFalse(new File(service.getPath(url)).exists());
		assertFalse(service.isInCache(url));
	}

	@Test
	public void refusedTypeAndMissingFileEndInError() throws Exception
	{
		AudioCacheService service = bind();
		String page = base + "/page.html";
		String missing = base + "/missing.mp3";
		service.downloadFile(page);
		service.downloadFile(missing);
		// Both downloads run at once; the loop waits until both have failed.
		runUntil(() -> (service.getItem(page).state == CacheState.ERROR) && (service.getItem(missing).state == CacheState.ERROR));
		// A failed download leaves nothing at its final path.
		assertFalse(new File(service.getPath(page)).exists());
		assertFalse(new File(service.getPath(missing)).exists());
	}

	@Test
	public void askingAgainForADownloadedTrackLeavesTheForeground() throws Exception
	{
		AudioCacheService service = bind();
		String url = base + "/track.mp3";
		assertTrue(service.downloadFile(url));
		// The first download must be finished and the foreground left before the repeat request.
		runUntil(() -> service.getItem(url).available && shadowOf(service).isForegroundStopped());
		service.downloadFile(url);
		// Waits until every start intent the repeat request recorded has been handled.
		runUntil(() -> shadowOf(app).peekNextStartedService() == null);
		// A second request for a track already available does not put the service back in the
		// foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
