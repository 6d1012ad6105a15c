/*
 * Reads tag metadata from an asset file descriptor with MediaMetadataRetriever on a background
 * thread and hands the resulting TrackInfo to the listener in onPostExecute. Only the first
 * argument is read, and a null one yields TrackInfo.empty(). Cancelling clears the listener, so no
 * result is delivered after that.
 */
package net.mivorio.dev445584.app453630;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class AssetTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoLoader {
	private TrackInfoListener listener;

	public AssetTrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected final TrackInfo doInBackground(AssetFileDescriptor... args) {
		final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

		// Starts as the empty info, so a retriever failure below still returns the empty info
		// instead of a partial one.
		TrackInfo trackInfo = TrackInfo.empty();

		if (args[0] != null) {
			try {
				AssetFileDescriptor afd = args[0];
				// The start offset and length are passed because an asset descriptor can point
				// into a section of a larger packed file.
				mediaMetadataRetriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// extractMetadata returns null for a missing tag. When the artist tag is absent,
				// the album artist tag is used instead.
				trackInfo = new TrackInfo.MetadataBuilder().setTitle(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
					.setArtist(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
							mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) :
							mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
					.setAlbum(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
					.setYear(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
					.setDuration(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
					.setGenre(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			catch (RuntimeException e) {
				e.printStackTrace();
			}
			finally {
				try {
					// Frees the retriever's native resources whether or not the extraction
					// succeeded.
					mediaMetadataRetriever.release();
				}
				catch (java.io.IOException e) {
					e.printStackTrace();
				}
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
		// Guards against delivering a result after cancellation, or when no listener was given.
		if (!isCancelled() && listener != null) {
			listener.onTrackInfo(trackInfo);
		}
	}
}
