package net.mivorio.dev445584.app453630;

/** How the audio pages play a track. */
public enum PlayerType {
    STREAM
}
