/*
 * Opens the store page from the Market218325_sublink resource. An Amazon, alternate-market or
 * Google Play link is chosen according to the market that MarketUtils detects.
 */
package net.mivorio.dev445584.app453630;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market218325 {
    public void runIntent(Context context) {
        Resources res = context.getApplicationContext().getResources();
        String link = res.getString(R.string.Market218325_sublink);
        if (MarketUtils.isAmazonMarket()) {
            String asin = MarketUtils.getAmazonAppId(link);
            // If no Amazon id can be taken from the link, the user gets a short toast and no link
            // is opened.
            if (asin.length() > 0) {
                MarketUtils.openMarketLink(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketUtils.isAlternateMarket()) {
            String html = MarketUtils.getAlternateMarketUrl(context, link);
            // Nothing happens, not even a message, when the alternate market yields no URL.
            if (html != null && !html.equals("")) {
                MarketUtils.openMarketLink(context, html, html);
            }
        } else {
            MarketUtils.openMarketLink(context, "market://" + link, getUrl(link));
        }
    }

    private String getUrl(String link) {
        if (link.startsWith("details?") || link.startsWith("developer?")) {
            return "http://play.google.com/store/apps/" + link;
        } else if (link.startsWith("dev?")) {
            return "https://play.google.com/store/apps/" + link;
        } else {
            return "http://play.google.com/store/" + link;
        }
    }
}
