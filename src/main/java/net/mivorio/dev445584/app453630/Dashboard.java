/*
 * Shows the launcher's list of pages and opens the one tapped. onCreate turns each string id in
 * TITLES into a row of the adapter, so row i shows TITLES[i] and a tap on row i opens PAGES[i].
 * Both arrays must therefore keep the same length and order. The two Market entries run their own
 * intents at once, while every other page opens through the interstitial helper.
 */
package net.mivorio.dev445584.app453630;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.flurry.android.a;

/** The app's start: lists its pages and opens the chosen one. */
public class Dashboard extends ListActivity {
    /** The pages in the order listed, with their titles. */
    static final Class<?>[] PAGES = {Audio59057.class, Audio59111.class, Audio59114.class, Audio59168.class, Audio59172.class,
            Audio59231.class, Audio59232.class, Audio59233.class, Audio59278.class, Audio59280.class,
            Audio59283.class, Audio59285.class, Audio59286.class, Audio59306.class, Audio59308.class,
            Audio59309.class, Audio59310.class, Audio59311.class, Audio59312.class, Market218324.class,
            Market218325.class};
    /**
     * Parallel to PAGES: index i is the title of PAGES[i], with 21 entries in each array.
     */
    static final int[] TITLES = {R.string.Audio59057_activity_title, R.string.Audio59111_activity_title,
            R.string.Audio59114_activity_title, R.string.Audio59168_activity_title,
            R.string.Audio59172_activity_title, R.string.Audio59231_activity_title,
            R.string.Audio59232_activity_title, R.string.Audio59233_activity_title,
            R.string.Audio59278_activity_title, R.string.Audio59280_activity_title,
            R.string.Audio59283_activity_title, R.string.Audio59285_activity_title,
            R.string.Audio59286_activity_title, R.string.Audio59306_activity_title,
            R.string.Audio59308_activity_title, R.string.Audio59309_activity_title,
            R.string.Audio59310_activity_title, R.string.Audio59311_activity_title,
            R.string.Audio59312_activity_title, R.string.Market218324_title, R.string.Market218325_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first because its constructor already starts loading an ad, so one may be ready
        // by the first tap.
        interstitial = new InterstitialHelper(this);
        // Runs only on a fresh launch, not when the activity is rebuilt from saved state, so a
        // rotation doesn't repeat it.
        if (savedInstanceState == null && Analytics.isAnalyticsEnabled()) {
            a.a(new AppLaunchListener());
        }
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    /** Shows its ad, if one is loaded, before a page opens. */
    private InterstitialHelper interstitial;

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The row position is also the PAGES index, because the adapter lists the titles in that
        // same order.
        Class<?> page = PAGES[position];
        if (page == Market218324.class) {
            new Market218324().runIntent(this);
        } else if (page == Market218325.class) {
            new Market218325().runIntent(this);
        } else {
            // The page is started only from the callback the helper runs, after its ad or straight
            // away when none shows.
            interstitial.show(this, () -> startActivity(new Intent(this, page)));
        }
    }
}
