/*
 * Checks the event strings that the Analytics calls leave in a.log, including that an empty page
 * type yields an event with only package_name, and that the list stays empty when a.enabled is
 * false.
 */
package net.mivorio.dev445584.app453630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.flurry.android.a;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

public class AnalyticsTest {
    /**
     * Both fields are static, so they are reset before each test and the flag restored after,
     * keeping the tests independent of their order.
     */
    @Before
    public void clearLog() {
        a.log.clear();
        a.enabled = true;
    }

    @After
    public void enable() {
        a.enabled = true;
    }

    @Test
    public void eventsReachTheAnalyticsService() {
        Analytics.logPageView("audio");
        Analytics.logPageView("");
        Analytics.logBannerAd();
        Analytics.endSession();
        assertEquals(Arrays.asList(
                "page_view {activity_type=audio, package_name=net.mivorio.dev445584.app453630}",
                "page_view {package_name=net.mivorio.dev445584.app453630}",
                "banner_ad {package_name=net.mivorio.dev445584.app453630}",
                "session_end"), a.log);
    }

    @Test
    public void nothingIsSentWhenAnalyticsIsOff() {
        a.enabled = false;
        Analytics.logPageView("audio");
        Analytics.logBannerAd();
        Analytics.endSession();
        assertTrue(a.log.isEmpty());
    }
}
