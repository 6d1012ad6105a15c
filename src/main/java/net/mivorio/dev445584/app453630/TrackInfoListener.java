package net.mivorio.dev445584.app453630;

public interface TrackInfoListener {
	/** trackInfo is null or empty when the track's tags could not be read. */
	void onTrackInfo(TrackInfo trackInfo);
}
