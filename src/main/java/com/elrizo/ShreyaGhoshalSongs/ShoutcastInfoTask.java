/*
 * doInBackground builds the status-page address from the stream address, reads the whole reply and
 * parses it off the main thread. onPostExecute then hands the result to the listener on the main
 * thread.
 */
package com.elrizo.ShreyaGhoshalSongs;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches the 7.html page at the scheme, host and port of a stream address and hands the parsed
 * ShoutcastInfo to the listener unless cancelled. Anything that cannot be read gives
 * ShoutcastInfo.empty().
 */
public class ShoutcastInfoTask extends MetadataTask<String, ShoutcastInfo> {

	public interface Listener {
		void onShoutcastInfoLoaded(ShoutcastInfo info);
	}

	/** Servers answer 7.html to browsers only; other clients get the stream itself. */
	private static final String USER_AGENT =
			"Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

	private final Listener listener;

	public ShoutcastInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... uris) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(uris[0]);
			// The stream's path and query are dropped. A port of -1, meaning none was given, makes
			// URL use the scheme's default port.
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
					"/7.html").openConnection();
			connection.setRequestProperty("User-Agent", USER_AGENT);
			// Connect and read each time out after 15 s, so a server that never answers yields
			// empty() instead of holding the task.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
				// The \A delimiter makes next() return the whole reply in one token. An empty
				// reply throws, and the catch turns that into empty().
				return ShoutcastInfo.parse(scanner.useDelimiter("\\A").next());
			}
		} catch (Exception e) {
			return ShoutcastInfo.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (!this.isCancelled() && this.listener != null) {
			this.listener.onShoutcastInfoLoaded(info);
		}
	}
}
