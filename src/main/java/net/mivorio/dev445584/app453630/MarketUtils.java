package net.mivorio.dev445584.app453630;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class MarketUtils {
	/**
	 * The store this build is for: "google", "amazon", or an alternate market's URL prefix, to
	 * which the app id is appended.
	 */
	static String market = "google";

	private MarketUtils() {
	}

	static boolean isAmazonMarket() {
		return "amazon".equals(market);
	}

	static boolean isAlternateMarket() {
		return !isAmazonMarket() && !"google".equals(market);
	}

	/** The id= value of a sublink such as "details?id=com.example", or "" when it has none. */
	static String getAmazonAppId(String link) {
		Uri uri = Uri.parse("market://" + link);
		String id = uri.getQueryParameter("id");
		return id == null ? "" : id;
	}

	/** The alternate market's page for the sublink's app, or null when the sublink names none. */
	static String getAlternateMarketUrl(Context context, String link) {
		String id = getAmazonAppId(link);
		return id.length() == 0 ? null : market + id;
	}

	/** Opens uri in the store's app, or fallbackUrl in a browser when no app takes it. */
	static void openMarketLink(Context context, String uri, String fallbackUrl) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
}
