/*
 * Reads the tags of a track that is not an asset, off the main thread. doInBackground opens the
 * URL or path with MediaMetadataRetriever and fills a TrackInfo through its builder. onPostExecute
 * then hands the result to the listener on the main thread. Cancelling drops the listener, so a
 * cancelled lookup never reaches it, and any runtime failure leaves the shared empty TrackInfo as
 * the result.
 */
package net.mivorio.dev445584.app453630;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/** Reads the tags of a track that is not an asset, by its URL or file path. */
public final class RemoteTrackInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoLoader {
	/**
	 * Set to null in onCancelled so the page is no longer called back.
	 */
	private TrackInfoListener listener;

	public RemoteTrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected final TrackInfo doInBackground(String... args) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// Stays the shared empty instance if setDataSource or extraction throws.
		TrackInfo trackInfo = TrackInfo.empty();
		try {
			// Only args[0] is read; sources starting with "http" go through the network overload
			// with an empty header map, and anything else is opened as a local path.
			if (args[0].startsWith("http")) {
				retriever.setDataSource(args[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(args[0]);
			}
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			// The album artist tag stands in when the artist tag is absent.
			trackInfo = new TrackInfo.MetadataBuilder().setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
				.setArtist(artist != null ? artist : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
				.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
				.setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
				.setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
				.setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			try {
				// Runs whether reading succeeded or not; a failure here is only logged, so the
				// result is still returned.
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return trackInfo;
	}

	@Override
	protected final void onCancelled() {
		listener = null;
	}

	@Override
	protected final void onPostExecute(TrackInfo trackInfo) {
		// Checking isCancelled covers a cancel that comes after the background work has already
		// finished.
		if (!isCancelled() && listener != null) {
			listener.onTrackInfo(trackInfo);
		}
	}
}
