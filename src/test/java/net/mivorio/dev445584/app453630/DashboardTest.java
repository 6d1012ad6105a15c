/*
 * Shared helpers and one launch test for the dashboard list. start creates, starts and resumes
 * Dashboard from a MAIN intent. choose clicks the row for a given page class and returns the
 * activity that opened, or null if none did, which InterstitialHelperTest relies on.
 */
package net.mivorio.dev445584.app453630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.flurry.android.a;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    static Dashboard start() {
        return Robolectric.buildActivity(Dashboard.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    static Intent choose(Dashboard dashboard, Class<?> page) {
        ListView list = dashboard.getListView();
        // The row position is the page's index in Dashboard.PAGES and also serves as the item id;
        // a class not in PAGES gives -1.
        int position = java.util.Arrays.asList(Dashboard.PAGES).indexOf(page);
        list.performItemClick(list.getChildAt(position), position, position);
        return shadowOf(dashboard).getNextStartedActivity();
    }

    @Test
    public void startRegistersTheLaunchAndOpensAMarketPage() {
        a.log.clear();
        Dashboard dashboard = start();
        assertTrue(a.log.contains("app_launch {package_name=net.mivorio.dev445584.app453630}"));
        assertEquals(Dashboard.PAGES.length, dashboard.getListView().getCount());
        assertEquals("market://details?id=net.mivorio.dev445584.app218324", choose(dashboard, Market218324.class).getDataString());
    }
}
