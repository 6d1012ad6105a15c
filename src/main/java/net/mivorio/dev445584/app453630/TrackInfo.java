/*
 * Holds a track's tags as nullable strings, set through MetadataBuilder's chained setters, with
 * one shared empty instance for when nothing could be read.
 */
package net.mivorio.dev445584.app453630;

/** A track's tags; a field is null when its tag is absent. */
public final class TrackInfo {
	/**
	 * Every caller of empty() gets this one object, so a write to its public fields is seen by all
	 * of them.
	 */
	private static final TrackInfo EMPTY = new TrackInfo();

	public String title;
	public String artist;
	public String album;
	public String year;
	/**
	 * Kept as the tag's text as read; MediaMetadataRetriever reports it in milliseconds.
	 */
	public String duration;
	public String genre;

	public static TrackInfo empty() {
		return EMPTY;
	}

	public static final class MetadataBuilder {
		private final TrackInfo info = new TrackInfo();

		public MetadataBuilder setTitle(String title) {
			info.title = title;
			return this;
		}

		public MetadataBuilder setArtist(String artist) {
			info.artist = artist;
			return this;
		}

		public MetadataBuilder setAlbum(String album) {
			info.album = album;
			return this;
		}

		public MetadataBuilder setYear(String year) {
			info.year = year;
			return this;
		}

		public MetadataBuilder setDuration(String duration) {
			info.duration = duration;
			return this;
		}

		public MetadataBuilder setGenre(String genre) {
			info.genre = genre;
			return this;
		}

		/**
		 * Returns the builder's own instance rather than a copy, so a setter called after build
		 * still changes it.
		 */
		public TrackInfo build() {
			return info;
		}
	}
}
