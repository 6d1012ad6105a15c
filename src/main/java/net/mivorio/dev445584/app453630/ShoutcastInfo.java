package net.mivorio.dev445584.app453630;

/**
 * A live stream's status as its Shoutcast server's /7.html reports it: current listeners,
 * stream status, peak listeners, max listeners, unique listeners, bitrate, song title.
 */
public final class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	public int currentListeners;
	/** Non-zero while the stream is online. */
	public int streamStatus;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String title = "";

	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** The current song's title, "" when there is none. */
	public String getTitle() {
		return title;
	}

	/** The info in a /7.html page, or null when the page holds none. */
	static ShoutcastInfo parse(String html) {
		String body = html.replaceAll("(?is).*<body>(.*)</body>.*", "$1").trim();
		String[] fields = body.split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.streamStatus = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		info.title = fields[6];
		return info;
	}
}
