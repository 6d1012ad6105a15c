package net.mivorio.dev445584.app453630;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and themes read from the current theme's attributes. */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource id that the theme attribute attr names, or 0. */
	public static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
	}

	public static Context getThemedContext(Context context, int theme) {
		return new ContextThemeWrapper(context, theme);
	}

	/** The theme's primary text colour. */
	public static int getTextColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/** activeColor at the theme's disabled alpha, for controls that are off. */
	public static int getInactiveColor(Context context, int activeColor) {
		TypedValue value = new TypedValue();
		float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
		return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
	}
}
