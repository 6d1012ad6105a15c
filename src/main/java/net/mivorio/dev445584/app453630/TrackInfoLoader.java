package net.mivorio.dev445584.app453630;

/** A running lookup of a track's info, as the page holds it to cancel it. */
public interface TrackInfoLoader {
	boolean cancel(boolean mayInterruptIfRunning);
}
