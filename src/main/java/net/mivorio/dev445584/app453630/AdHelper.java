/*
 * Places a banner ad in each page's ad layout and keeps weak references to every banner, so
 * refresh() can reload the ones still on screen. Each successful load is logged through Analytics.
 */
package net.mivorio.dev445584.app453630;

import android.app.Activity;
import android.widget.LinearLayout;

import net.adnetwork.AdView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** The pages' banner ads: one in each page's ad layout, reloaded on refresh(). */
public final class AdHelper {
	private static final List<WeakReference<AdView>> banners = new ArrayList<WeakReference<AdView>>();
	private static final AdView.Listener LOADED = new AdView.Listener() {
		@Override
		public void onAdLoaded() {
			Analytics.logBannerAd();
		}
	};

	private AdHelper() {
	}

	public static void loadAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			AdView banner = new AdView(activity);
			adLayout.addView(banner);
			banners.add(new WeakReference<AdView>(banner));
			banner.loadAd(LOADED);
		}
	}

	public static void refresh() {
		// Walks backwards so that removing index i leaves the lower, unvisited indices unchanged.
		for (int i = banners.size() - 1; i >= 0; i--) {
			AdView banner = banners.get(i).get();
			// A banner that was collected, or has no window token because it is detached, is
			// dropped rather than reloaded.
			if (banner == null || banner.getWindowToken() == null) {
				banners.remove(i);
			} else {
				banner.loadAd(LOADED);
			}
		}
	}
}
