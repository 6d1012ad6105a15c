package net.mivorio.dev445584.app453630;

public interface AudioFocusCallback {
	void onFocusGained();

	/** canDuck is true for a loss that lets playback go on at a lower volume. */
	void onFocusLost(boolean canDuck);
}
