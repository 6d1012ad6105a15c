package net.mivorio.dev445584.app453630;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import net.adnetwork.InterstitialAd;

/**
 * The launcher's interstitial ad, shown before a page opens: the page opens once the ad is closed
 * or dismissed (AdState.AFTER_DISMISS), or at once when no ad can show. Audio playing when the ad
 * shows is paused for it, and the paused track resumes after it.
 */
public class InterstitialHelper extends InterstitialHelperBase implements InterstitialAd.Listener {
    private final InterstitialAd ad = new InterstitialAd(this);
    private boolean loading;

    public InterstitialHelper(Context context) {
        appContext = context.getApplicationContext();
        AdManager.interstitial = this;
        load();
    }

    @Override
    protected boolean canShow(Activity activity) {
        return active && !adShown && !activity.isFinishing();
    }

    @Override
    protected boolean tryShow(Activity activity) {
        if (!canShow(activity) || !isLoaded()) {
            return false;
        }
        adShown = true;
        awaitingPausedItem = true;
        registerAudioReceiver(appContext);
        appContext.startService(new Intent("net.mivorio.dev445584.app453630.audio.action.PAUSE", null, appContext,
                AudioService.class));
        ad.show(activity);
        return true;
    }

    @Override
    protected boolean isLoaded() {
        return ad.isLoaded();
    }

    @Override
    protected int getState() {
        return AdState.AFTER_DISMISS;
    }

    @Override
    protected void load() {
        if (!loading) {
            loading = true;
            ad.loadAd();
        }
    }

    @Override
    public void onAdLoaded() {
        loading = false;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        loading = false;
    }

    @Override
    public void onAdClosed() {
        resumeAudio();
        finishAfterClose();
    }

    @Override
    public void onAdDismissed() {
        onDismissed();
    }

    @Override
    protected void onDismissed() {
        resumeAudio();
        finishAfterDismiss();
    }

    /** The ad is gone: the track it paused plays on. */
    private void resumeAudio() {
        adShown = false;
        awaitingPausedItem = false;
        unregisterAudioReceiver(appContext);
        if (pausedItem != null) {
            pausedItem = null;
            appContext.startService(new Intent("net.mivorio.dev445584.app453630.audio.action.PLAY", null, appContext,
                    AudioService.class));
        }
    }
}
