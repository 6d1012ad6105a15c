package net.mivorio.dev445584.app453630;

/**
 * When InterstitialHelperBase runs the task handed to show(): before the ad shows, once it has
 * shown, once it is closed, or once it is closed or dismissed (getState()).
 */
final class AdState {
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int AFTER_CLOSE = 2;
    static final int AFTER_DISMISS = 3;

    private AdState() {
    }
}
