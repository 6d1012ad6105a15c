/*
 * Shows an interstitial ad and runs a caller's follow-up task at the point that the subclass's
 * getState() value picks: before the ad, right after showing it, or once the ad is closed or
 * dismissed. Subclasses supply loading and display. show() stores the task, and the subclass's
 * close callbacks then call finishAfterClose or finishAfterDismiss. Static fields and a single
 * broadcast receiver hold state shared by all helpers, including the item that was playing when
 * audio paused.
 */
package net.mivorio.dev445584.app453630;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    /**
     * Task from the latest show call. It is cleared once it runs, so each task runs at most once
     * even when several paths reach runPendingAction.
     */
    private Runnable pendingAction;
    boolean active = true;
    static boolean adShown;
    static Context appContext;
    static boolean awaitingPausedItem;
    static AudioItem pausedItem;
    private static AudioServiceReceiver audioReceiver;

    protected abstract boolean canShow(Activity activity);

    protected abstract boolean tryShow(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract int getState();

    protected abstract void load();

    protected void onDismissed() {
    }

    /**
     * With BEFORE_SHOW the task runs before tryShow, so the later failure path finds it already
     * null. With AFTER_CLOSE or AFTER_DISMISS and a successful tryShow, the task stays pending
     * until the subclass calls a finish method.
     */
    public final boolean show(Activity activity, Runnable task) {
        pendingAction = task;
        if (getState() == AdState.BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialHandled();
        }
        boolean result = tryShow(activity);
        // A failed display still runs the task, so the caller's flow carries on without the ad.
        if (!result || getState() == AdState.AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialHandled();
        }
        return result;
    }

    /**
     * Called when the ad closes. The task runs for both AFTER_CLOSE and AFTER_DISMISS, and
     * AdManager is notified in every state.
     */
    protected final void finishAfterClose() {
        if (getState() == AdState.AFTER_CLOSE || getState() == AdState.AFTER_DISMISS) {
            runPendingAction();
        }
        AdManager.onInterstitialHandled();
    }

    /**
     * Only AFTER_DISMISS runs the task here. AdManager is still notified whatever the state.
     */
    protected final void finishAfterDismiss() {
        if (getState() == AdState.AFTER_DISMISS) {
            runPendingAction();
        }
        AdManager.onInterstitialHandled();
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    // One receiver is shared by all helpers to remember the item that was playing when audio got paused
    static void registerAudioReceiver(Context context) {
        // The null check keeps one receiver however often registration is requested.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev445584.app453630.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            MivorioActivity.registerLocalReceiver(context, audioReceiver, filter);
        }
    }

    static void unregisterAudioReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // Cleared even when unregistering threw, so the next register call builds and
            // registers a new receiver.
            audioReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("net.mivorio.dev445584.app453630.broadcast.STATE_CHANGED".equals(action)) {
                    String sState = intent.getStringExtra("net.mivorio.dev445584.app453630.extra.STATE");
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
                    switch (state) {
                        case Paused:
                            // Only the first Paused broadcast after awaitingPausedItem is set is
                            // recorded. Clearing the flag stops later pauses from overwriting the
                            // stored item.
                            if (awaitingPausedItem) {
                                pausedItem = intent.getParcelableExtra("net.mivorio.dev445584.app453630.extra.CURRENT_ITEM");
                                awaitingPausedItem = false;
                            }
                            break;
                    }
                }
            }
        }
    }
}
