package com.belsavia.full.ngono;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Fetches the Shoutcast status page (7.html) of a live stream's server. Its body holds seven
 * comma-separated fields: current listeners, stream status, peak listeners, max listeners, unique
 * listeners, bitrate and song title.
 */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo>
{
	/**
	 * Told on the main thread. On failure onError comes first, then onResult(ShoutcastInfo.empty()).
	 */
	public interface ResultListener
	{
		void onResult(ShoutcastInfo info);

		void onError(String url, int code);
	}

	/** The url can give no status: not http(s), no connection, or an HTTP error. */
	static final int ERROR_NO_INFO = -1;
	/** Worth trying again later: the server did not answer in time. */
	static final int ERROR_TRANSIENT = -2;
	/** A reply came, but it is not a 7.html page. */
	static final int ERROR_BAD_HTML = -3;

	private static final int TIMEOUT = 10000;
	private static final int MAX_PAGE = 8192;

	private final ResultListener listener;
	private String url;
	private int errorCode;

	public StreamInfoTask(ResultListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... params)
	{
		url = params[0];
		HttpURLConnection conn = null;
		try
		{
			URL stream = new URL(url);
			if (!"http".equals(stream.getProtocol()) && !"https".equals(stream.getProtocol()))
			{
				errorCode = ERROR_NO_INFO;
				return null;
			}
			conn = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// A Shoutcast server sends its pages only to browsers; other clients get the audio.
			conn.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (conn.getResponseCode() / 100 != 2)
			{
				errorCode = ERROR_NO_INFO;
				return null;
			}
			ShoutcastInfo info = parse(readPage(conn.getInputStream()));
			if (info == null)
			{
				errorCode = ERROR_BAD_HTML;
			}
			return info;
		}
		catch (InterruptedIOException e)
		{
			errorCode = ERROR_TRANSIENT;
			return null;
		}
		catch (IOException e)
		{
			errorCode = ERROR_NO_INFO;
			return null;
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}

	/**
	 * At most MAX_PAGE bytes: a server that is no Shoutcast one may answer with endless audio.
	 */
	private static String readPage(InputStream in) throws IOException
	{
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (page.size() < MAX_PAGE) && ((n = in.read(buffer)) != -1); )
		{
			page.write(buffer, 0, n);
		}
		return new String(page.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * The seven fields between body tags, or null when the page is not a 7.html.
	 */
	private static ShoutcastInfo parse(String page)
	{
		String lower = page.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>", start);
		if ((start < 0) || (end < 0))
		{
			return null;
		}
		// The song title is last and may hold commas itself.
		String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7)
		{
			return null;
		}
		try
		{
			return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
				Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
				Integer.parseInt(fields[5].trim()), Html.fromHtml(fields[6]).toString().trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info)
	{
		if (info == null)
		{
			listener.onError(url, errorCode);
			info = ShoutcastInfo.empty();
		}
		listener.onResult(info);
	}
}
