package com.belsavia.full.ngono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Audio515937 takes its track info through its own StreamInfoCallback and LocalInfoCallback.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio515937Test
{
	private final Host host = new Host();
	private HttpServer station;
	private ActivityController<Audio515937> controller;

	@After
	public void tearDown()
	{
		if (controller != null)
		{
			controller.pause().stop().destroy();
		}
		host.destroy();
		station.stop(0);
	}

	@Test
	public void liveStreamInfoShowsTheStationStatus() throws Exception
	{
		// The playlist's live stream is http://localhost:8765/live.
		station = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		station.createContext("/7.html", exchange -> {
			byte[] body = "<html><body>5,1,9,100,7,128,Night Song</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		station.start();
		controller = Robolectric.buildActivity(Audio515937.class).setup();
		Audio515937 screen = controller.get();
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateTrackContextMenu(menu, 3);
		MenuItem info = menu.getItem(0);
		assertEquals(6, info.getGroupId());
		screen.onContextItemSelected(info);

		host.run(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
			&& ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
		String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(title, title.startsWith("Live Radio") && title.endsWith("Night Song"));
		assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 5, 7))
			&& status.contains(screen.getString(R.string.metadata_bitrate, 128)));
	}
}
