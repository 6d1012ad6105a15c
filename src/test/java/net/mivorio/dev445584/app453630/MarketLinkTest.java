/*
 * Checks which view intent each market page starts under different values of the static
 * MarketUtils.market key, and that a page with no link for that key starts nothing. started
 * renders the next started intent as its action plus its data, or null when nothing started.
 */
package net.mivorio.dev445584.app453630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketLinkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetMarket() {
        // Restores the static key after each test, so a changed value does not carry into the next
        // test.
        MarketUtils.market = "google";
    }

    private String started() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void playOpensTheMarketLink() {
        new Market218324().runIntent(app);
        assertEquals(Intent.ACTION_VIEW + " market://details?id=net.mivorio.dev445584.app218324", started());
    }

    @Test
    public void amazonOpensTheAppIdOrToastsWithoutOne() {
        MarketUtils.market = "amazon";
        new Market218324().runIntent(app);
        assertEquals(Intent.ACTION_VIEW + " amzn://apps/net.mivorio.dev445584.app218324", started());

        // Market218325 yields no link under this key, so nothing starts and a toast reports it.
        new Market218325().runIntent(app);
        assertNull(started());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alternateMarketOpensItsPageOrNothing() {
        // A URL key is used as a prefix, with the package name appended to it.
        MarketUtils.market = "https://apps.example/app/";
        new Market218324().runIntent(app);
        assertEquals(Intent.ACTION_VIEW + " https://apps.example/app/net.mivorio.dev445584.app218324", started());

        new Market218325().runIntent(app);
        assertNull(started());
        // Unlike the previous case, this key gives no toast when there is no link.
        assertNull(ShadowToast.getLatestToast());
    }
}
