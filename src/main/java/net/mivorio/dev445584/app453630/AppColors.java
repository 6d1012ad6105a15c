package net.mivorio.dev445584.app453630;

import android.content.Context;

/** The app's brand: its name, by the string resource that names it. */
public final class AppColors {
	private AppColors() {
	}

	/** The brand's index: the app label's string resource. */
	public static int getDefaultColor(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getName(Context context, int brand) {
		return context.getString(brand);
	}
}
