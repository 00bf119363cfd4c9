/*
 * Tracks the number of unfinished requests on the main thread and stops the service with the
 * newest start id once that count is back to zero. A CANCEL is never queued; it only records a
 * time per url, and the worker compares each request's own TIMESTAMP with it before starting,
 * between reads and after a failure. So a cancel reaches only requests made at or before it, while
 * a later request for the same url still runs. Each reply copies the whole request, so receivers
 * can tell which request it answers.
 */
package com.belsavia.full.ngono;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on a worker thread, and reports
 * through local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carry the
 * request's extras. It is no IntentService, so that a CANCEL is taken at once and stops the
 * download that is running.
 */
public class FileDownloader extends Service
{
	private static final String EXTRA = "com.belsavia.full.ngono.extra.";

	/**
	 * One thread, so downloads run one after another in the order they were started.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** The latest cancel time per url: a request made at or before it is cancelled. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	/**
	 * Changed only on the main thread (onStartCommand and the posted decrement), so it needs no
	 * lock.
	 */
	private int queued;
	/**
	 * Updated on every start, so the stopSelf in the posted decrement passes the newest id and is
	 * not ignored.
	 */
	private int lastStartId;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		lastStartId = startId;
		String url = intent.getStringExtra(EXTRA + "FROM_URI");

		// A cancel without TIMESTAMP takes the current time, so it cancels every request already
		// made for that url.
		if ("com.belsavia.full.ngono.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			// A running download checks it between reads; a queued one before it starts.
			cancelTimes.put(url, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));

			// With nothing queued, no posted decrement will ever call stopSelf, so the cancel
			// stops the service itself.
			if (queued == 0)
			{
				stopSelf(startId);
			}
		}
		else
		{
			queued++;
			executor.execute(() -> {
				download(intent);
				// The decrement is posted back to the main thread so that queued is never changed
				// from the worker.
				handler.post(() -> {
					if (--queued == 0)
					{
						stopSelf(lastStartId);
					}
				});
			});
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		executor.shutdownNow();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * Example: a cancel recorded at 1500 cancels a request stamped 1000 but not one stamped 2000;
	 * a request without TIMESTAMP reads 0, so any recorded cancel for its url cancels it.
	 */
	private boolean isCancelled(String url, long timestamp)
	{
		Long cancelTime = cancelTimes.get(url);
		return (cancelTime != null) && (timestamp <= cancelTime);
	}

	/**
	 * The file is written as TO_PATH.part and renamed when complete, so a broken download never
	 * looks like a cached file.
	 */
	private void download(Intent request)
	{
		String url = request.getStringExtra(EXTRA + "FROM_URI");
		String path = request.getStringExtra(EXTRA + "TO_PATH");
		long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
		File file = new File(path);
		File part = new File(path + ".part");

		if (isCancelled(url, timestamp))
		{
			broadcastManager.sendBroadcast(reply(request, "CANCELLED"));
			return;
		}

		// An existing file is reported DOWNLOADED without any network request unless OVERWRITE is
		// set.
		if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists())
		{
			broadcastManager.sendBroadcast(reply(request, "DOWNLOADED"));
			return;
		}

		broadcastManager.sendBroadcast(reply(request, "DOWNLOADING"));
		HttpURLConnection connection = null;

		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			int code = connection.getResponseCode();

			// Any status outside 2xx goes to the catch below and is reported as ERROR.
			if ((code < 200) || (code > 299))
			{
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}

			String type = connection.getContentType();
			ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

			// Only the lowercased media type before any parameters is compared: "Audio/MPEG;
			// charset=x" is checked as "audio/mpeg".
			if ((type != null) && (refused != null) && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
			{
				throw new IOException("unexpected content type " + type);
			}

			// getContentLength gives -1 when the length is unknown, which becomes a TOTAL_BYTES of
			// 0.
			long total = Math.max(connection.getContentLength(), 0);
			long done = 0;
			long reported = 0;

			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				byte[] buffer = new byte[8192];

				for (int n; !isCancelled(url, timestamp) && ((n = in.read(buffer)) > 0); )
				{
					out.write(buffer, 0, n);
					done += n;

					// At most two progress reports a second.
					if (System.currentTimeMillis() - reported >= 500)
					{
						// Because reported starts at 0, the first chunk always sends a report.
						reported = System.currentTimeMillis();
						broadcastManager.sendBroadcast(reply(request, "PROGRESS")
							.putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			}

			// A cancel ends the loop early, so the partial .part file is deleted instead of
			// renamed.
			if (isCancelled(url, timestamp))
			{
				part.delete();
				broadcastManager.sendBroadcast(reply(request, "CANCELLED"));
			}
			else if (part.renameTo(file))
			{
				broadcastManager.sendBroadcast(reply(request, "DOWNLOADED"));
			}
			else
			{
				throw new IOException("cannot write " + path);
			}
		}
		catch (IOException e)
		{
			part.delete();

			// An exception that follows a cancel is still reported as CANCELLED, not ERROR.
			if (isCancelled(url, timestamp))
			{
				broadcastManager.sendBroadcast(reply(request, "CANCELLED"));
			}
			else
			{
				broadcastManager.sendBroadcast(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
			}
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	private Intent reply(Intent request, String event)
	{
		Intent reply = new Intent("com.belsavia.full.ngono.FileDownloader.broadcast." + event);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(request);
		return reply;
	}
}
