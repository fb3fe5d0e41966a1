/*
 * Parses the comma list inside a Shoutcast status page's body into public counters and a title.
 * parse returns a fresh instance on success and the shared EMPTY otherwise.
 */
package com.elrizo.ShreyaGhoshalSongs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Station figures from a Shoutcast server's 7.html page. empty() is the one instance meaning no
 * station data; callers compare it by identity.
 */
public class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
	/**
	 * The pattern is reluctant and DOTALL, so the first body is taken even when it spans several
	 * lines.
	 */
	private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	private String songTitle = "";

	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return this.songTitle;
	}

	/**
	 * Reads {@code <body>current,status,peak,max,unique,bitrate,song title</body>}; the song title
	 * is the rest of the body, commas included. Malformed input gives empty().
	 */
	public static ShoutcastInfo parse(String html) {
		Matcher matcher = BODY.matcher(html);
		// Limit 7 leaves any further commas in the title. For example, "12,1,40,100,9,128,A, B"
		// gives current 12, online 1, peak 40, max 100, unique 9, bitrate 128 and title "A, B".
		String[] fields = matcher.find() ? matcher.group(1).split(",", 7) : new String[0];
		if (fields.length < 7) {
			return EMPTY;
		}
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return EMPTY;
		}
		info.songTitle = fields[6].trim();
		return info;
	}
}
