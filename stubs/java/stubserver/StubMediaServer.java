package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the remote audio hosts and the radio station that the app's track arrays name, used by
 * the app's start command and tests. Listens on 127.0.0.1 only and serves generated audio:
 * /media/&lt;name&gt;.wav (a short tone), /live.pls and /live.m3u (naming /live), /live (an endless
 * stream at about the bitrate) and /7.html (station stats computed from its own /live connections).
 * Run: java stubserver.StubMediaServer &lt;port&gt; [maxListeners] [bitrate] (defaults 32 and 128).
 */
public class StubMediaServer {
	/** Names served under /media/&lt;name&gt;.wav. */
	static final List<String> MEDIA = Arrays.asList("river", "rain", "wind");
	static final String[] SONGS = { "Morning Raga", "Monsoon Melody", "Night Lullaby", "Festival Song" };

	public int maxListeners = 32;
	/** Stream bitrate in kbit/s; /live sends 8-bit mono PCM at bitrate * 125 samples a second. */
	public int bitrate = 128;

	private final int port;
	private final AtomicInteger current = new AtomicInteger();
	private final Set<String> unique = ConcurrentHashMap.newKeySet();
	private volatile int peak;
	private volatile boolean running;
	private HttpServer server;
	private ExecutorService executor;

	public StubMediaServer(int port) {
		this.port = port;
	}

	public void start() throws IOException {
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), this.port), 0);
		this.server.createContext("/", this::handle);
		this.executor = Executors.newCachedThreadPool();
		this.server.setExecutor(this.executor);
		this.running = true;
		this.server.start();
	}

	public void stop() {
		this.running = false;
		this.server.stop(0);
		this.executor.shutdownNow();
	}

	/** The bound port (the actual one when constructed with 0). */
	public int getPort() { return this.server.getAddress().getPort(); }
	public int getCurrentListeners() { return this.current.get(); }
	public int getPeakListeners() { return this.peak; }
	/**
	 * Here the title rotates through SONGS every 30 seconds of wall-clock time, whereas a
	 * SHOUTcast server reports whatever its source is sending.
	 */
	public String getSongTitle() { return SONGS[(int) (System.currentTimeMillis() / 30000 % SONGS.length)]; }

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String base = "http://localhost:" + this.getPort();
		try {
			if (path.startsWith("/media/") && path.endsWith(".wav")
					&& MEDIA.contains(path.substring(7, path.length() - 4))) {
				this.send(ex, 200, "audio/wav", tone(path.substring(7, path.length() - 4)));
			} else if (path.equals("/live.pls")) {
				this.send(ex, 200, "audio/x-scpls", ("[playlist]\nNumberOfEntries=1\nFile1=" + base
						+ "/live\nTitle1=Live Radio\nLength1=-1\nVersion=2\n").getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/live.m3u")) {
				this.send(ex, 200, "audio/x-mpegurl", (base + "/live\n").getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/live")) {
				this.live(ex);
			} else if (path.equals("/7.html")) {
				// The second field, stream status, is always 1 here. A SHOUTcast server reports 0
				// while no source is connected, so this page never shows the station offline.
				this.send(ex, 200, "text/html", ("<html><body>" + this.current.get() + ",1," + this.peak + ","
						+ this.maxListeners + "," + this.unique.size() + "," + this.bitrate + ","
						+ this.getSongTitle() + "</body></html>").getBytes(StandardCharsets.UTF_8));
			} else {
				this.send(ex, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	private void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}

	/** Streams an endless tone until the client goes or the server stops. */
	private void live(HttpExchange ex) throws IOException {
		this.unique.add(ex.getRemoteAddress().getAddress().getHostAddress());
		synchronized (this) {
			this.peak = Math.max(this.peak, this.current.incrementAndGet());
		}
		try {
			int rate = this.bitrate * 125;
			ex.getResponseHeaders().set("Content-Type", "audio/wav");
			ex.sendResponseHeaders(200, 0);
			OutputStream out = ex.getResponseBody();
			out.write(header(rate, 0x7FFFFFF0));
			byte[] chunk = new byte[rate / 10];
			for (long n = 0; this.running; ) {
				for (int i = 0; i < chunk.length; i++, n++) {
					chunk[i] = sample(n, rate, 440 + 110 * (int) (n / rate % 4));
				}
				out.write(chunk);
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// client gone or server stopping
		} finally {
			this.current.decrementAndGet();
		}
	}

	/** Two seconds of 8 kHz mono 8-bit tone whose pitch follows the name. */
	static byte[] tone(String name) {
		int rate = 8000, len = 2 * rate, freq = 300 + Math.floorMod(name.hashCode(), 600);
		byte[] wav = Arrays.copyOf(header(rate, len), 44 + len);
		for (int i = 0; i < len; i++) {
			wav[44 + i] = sample(i, rate, freq);
		}
		return wav;
	}

	static byte sample(long n, int rate, int freq) {
		return (byte) (128 + 60 * Math.sin(2 * Math.PI * freq * n / rate));
	}

	/** 44-byte RIFF header for 8-bit mono PCM. */
	static byte[] header(int rate, int dataLen) {
		byte[] h = new byte[44];
		put(h, 0, "RIFF");
		le(h, 4, 36 + dataLen, 4);
		put(h, 8, "WAVEfmt ");
		le(h, 16, 16, 4);
		le(h, 20, 1, 2);
		le(h, 22, 1, 2);
		le(h, 24, rate, 4);
		le(h, 28, rate, 4);
		le(h, 32, 1, 2);
		le(h, 34, 8, 2);
		put(h, 36, "data");
		le(h, 40, dataLen, 4);
		return h;
	}

	private static void put(byte[] b, int at, String s) {
		System.arraycopy(s.getBytes(StandardCharsets.US_ASCII), 0, b, at, s.length());
	}

	private static void le(byte[] b, int at, int v, int n) {
		for (int i = 0; i < n; i++) {
			b[at + i] = (byte) (v >> (8 * i));
		}
	}

	public static void main(String[] args) throws IOException {
		StubMediaServer s = new StubMediaServer(Integer.parseInt(args[0]));
		if (args.length > 1) s.maxListeners = Integer.parseInt(args[1]);
		if (args.length > 2) s.bitrate = Integer.parseInt(args[2]);
		s.start();
		System.out.println("StubMediaServer on http://localhost:" + s.getPort());
	}
}
