package net.mivorio.dev445584.app453630;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every page: its layout, toolbar and title, up navigation to the parent that
 * getParentClassNamesArray() names, and the page view logged for analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the page takes the window colours from its theme's primary colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The class names of the page's parents, the first reachable one taken. */
    public abstract String[] getParentClassNamesArray();

    /** A detail page goes up by closing itself, back to the page that opened it. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the page's layout; called from onCreate. */
    protected abstract void setContentView();

    /** Called once the toolbar colours are known; color is -1 when the page keeps its own. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        TypedArray colors = obtainStyledAttributes(new int[] {R.attr.colorPrimary, android.R.attr.textColorPrimaryInverse});
        int color = colors.getColor(0, -1);
        int textColor = colors.getColor(1, -1);
        colors.recycle();
        if (getHandleCustomWindowColor() && color != -1) {
            getWindow().setStatusBarColor(color);
        } else {
            color = -1;
        }
        onToolbarSwatchReady(color, textColor);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** The page's own items are in menu already; handled says that no more are needed. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        return handled || super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            Intent parent = ParentChecker.getParentIntent(this);
            if (parent != null) {
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.logPageView(getActivityTypeForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.endSession();
    }

    /**
     * From API 33 a receiver registered at runtime must state whether it is exported.
     * RECEIVER_NOT_EXPORTED limits these receivers to broadcasts from this app.
     */
    static void registerLocalReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, filter);
    }

    public static class ParentChecker {
        /**
         * True when one of the page's parents is an activity of this app. The style names the
         * look of the parent pages; this app has only the "material" one.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            return getParentIntent(activity) != null;
        }

        static Intent getParentIntent(MivorioActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(activity, name);
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    return intent;
                }
            }
            return null;
        }
    }
}
