/*
 * A Runnable that starts a stored animation on a view held only through a weak reference, so a
 * queued run does not keep the view alive.
 */
package net.mivorio.dev445584.app453630;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
	private final Animation animation;
	private final WeakReference<View> viewRef;

	public AnimationStarter(View view, Animation animation) {
		viewRef = new WeakReference<>(view);
		this.animation = animation;
	}

	@Override
	public final void run() {
		View view = viewRef.get();
		// Skips the start when the view has been collected, no animation was given, or the view is
		// GONE.
		if (view != null && animation != null && view.getVisibility() != View.GONE) {
			view.startAnimation(animation);
		}
	}
}
