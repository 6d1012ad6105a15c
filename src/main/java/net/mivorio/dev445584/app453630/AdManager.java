package net.mivorio.dev445584.app453630;

/** The app's interstitial ad: once one is handled (shown or not), the next one is loaded. */
final class AdManager {
    /** The launcher's helper, set as it is created. */
    static InterstitialHelperBase interstitial;

    private AdManager() {
    }

    static void onInterstitialHandled() {
        if (interstitial != null && !interstitial.isLoaded()) {
            interstitial.load();
        }
    }
}
