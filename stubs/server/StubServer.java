/*
 * StubServer: a stand-in for the servers the app talks to and that can't be had here: the
 * station's Shoutcast server (its /7.html status page and its live stream), the host of the remote
 * audio files and the podcast feed host. The playlist data's http://localhost:8765/ addresses
 * point at it. It is not part of the app and no test needs it.
 *
 * Run: java stubs/server/StubServer.java [port]     (JDK 17, nothing else; port 8765 by default)
 *
 *   /7.html            Shoutcast v1 status page, from the server's own counters
 *   /live              a live stream (Icy headers): a tone as endless WAV audio, until the client goes
 *   /audio/remote.wav  a short WAV file (a remote track)
 *   /audio/episode1.wav, /audio/episode2.wav   the feed's episodes
 *   /feed.xml          an RSS 2.0 podcast feed whose two enclosures point back here
 *
 * All audio is generated: 8 kHz 16-bit mono PCM, which makes the 128 kbit/s the status page gives.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubServer
{
	static final int RATE = 8000;
	static final int BITRATE = RATE * 16 / 1000;
	static final int MAX_LISTENERS = 32;
	static final String SONG_TITLE = "Ngono Live - Test Tone";
	static final Map<String, Integer> TONES = Map.of("remote.wav", 440, "episode1.wav", 523, "episode2.wav", 659);

	static int currentListeners;
	static int peakListeners;
	static final Set<InetAddress> uniqueListeners = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws IOException
	{
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// Live listeners hold their connection, so every request gets its own thread.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/7.html", StubServer::status);
		server.createContext("/live", StubServer::live);
		server.createContext("/audio/", StubServer::audio);
		server.createContext("/feed.xml", StubServer::feed);
		server.start();
		System.out.println("Stub server on http://localhost:" + port + "/ (7.html, live, audio/remote.wav, feed.xml)");
	}

	static void status(HttpExchange exchange) throws IOException
	{
		String counters;
		synchronized (StubServer.class)
		{
			counters = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + "," + BITRATE;
		}
		send(exchange, "text/html", "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + counters + ","
			+ SONG_TITLE + "</body></html>");
	}

	static void live(HttpExchange exchange) throws IOException
	{
		synchronized (StubServer.class)
		{
			peakListeners = Math.max(peakListeners, ++currentListeners);
		}
		uniqueListeners.add(exchange.getRemoteAddress().getAddress());
		exchange.getResponseHeaders().add("Content-Type", "audio/wav");
		exchange.getResponseHeaders().add("icy-name", "Ngono Live (stub)");
		exchange.getResponseHeaders().add("icy-br", String.valueOf(BITRATE));
		try
		{
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(wavHeader(Integer.MAX_VALUE - 36));
			// A tenth of a second of tone at a time, in real time, until the client goes away.
			for (long sample = 0; ; sample += RATE / 10)
			{
				out.write(tone(330, sample, RATE / 10));
				out.flush();
				Thread.sleep(100);
			}
		}
		catch (IOException | InterruptedException gone)
		{
		}
		finally
		{
			synchronized (StubServer.class)
			{
				--currentListeners;
			}
			exchange.close();
		}
	}

	static void audio(HttpExchange exchange) throws IOException
	{
		Integer frequency = TONES.get(exchange.getRequestURI().getPath().substring("/audio/".length()));
		if (frequency == null)
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] pcm = tone(frequency, 0, 2 * RATE);
		byte[] header = wavHeader(pcm.length);
		exchange.getResponseHeaders().add("Content-Type", "audio/wav");
		exchange.sendResponseHeaders(200, header.length + pcm.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(header);
			out.write(pcm);
		}
	}

	static void feed(HttpExchange exchange) throws IOException
	{
		String base = "http://localhost:" + exchange.getLocalAddress().getPort() + "/audio/";
		int length = 44 + 4 * RATE;
		send(exchange, "application/rss+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<rss version=\"2.0\"><channel><title>Ngono Podcast (stub)</title><link>http://localhost/</link>"
			+ "<description>Two generated episodes</description>\n"
			+ "<item><title>Episode 1</title><description>A C tone</description>"
			+ "<enclosure url=\"" + base + "episode1.wav\" type=\"audio/wav\" length=\"" + length + "\"/></item>\n"
			+ "<item><title>Episode 2</title><description>An E tone</description>"
			+ "<enclosure url=\"" + base + "episode2.wav\" type=\"audio/wav\" length=\"" + length + "\"/></item>\n"
			+ "</channel></rss>\n");
	}

	static void send(HttpExchange exchange, String type, String text) throws IOException
	{
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	/**
	 * The 44-byte header of a PCM WAV file holding dataLength bytes.
	 */
	static byte[] wavHeader(int dataLength)
	{
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength);
		header.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
		header.putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
		header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
		return header.array();
	}

	/**
	 * count samples of a sine tone, starting at sample number first.
	 */
	static byte[] tone(int frequency, long first, int count)
	{
		ByteBuffer pcm = ByteBuffer.allocate(2 * count).order(ByteOrder.LITTLE_ENDIAN);
		for (long i = first; i < first + count; ++i)
		{
			pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * frequency * i / RATE)));
		}
		return pcm.array();
	}
}
