package net.adnetwork;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for an ad network's full-screen interstitial ad: ads can't be had here. The network's
 * fill is the number of ads the host puts on offer (setInventory, none at first): a load takes one
 * and succeeds, or fails with ERROR_NO_FILL when none is left, on the main thread. A loaded ad shows
 * once, as a plain grey full-screen "Ad" over the activity, until it is closed (its Close button)
 * or dismissed (back).
 */
public class InterstitialAd {
    public interface Listener {
        void onAdLoaded();

        void onAdFailedToLoad(int errorCode);

        void onAdClosed();

        void onAdDismissed();
    }

    public static final int ERROR_NO_FILL = 3;
    private static int inventory;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private boolean loaded;
    private Dialog dialog;

    public InterstitialAd(Listener listener) {
        this.listener = listener;
    }

    /** How many ads the network has on offer. */
    public static void setInventory(int ads) {
        inventory = ads;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (inventory > 0) {
                    inventory--;
                    loaded = true;
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(ERROR_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity) {
        if (!loaded) {
            return;
        }
        loaded = false;
        TextView text = new TextView(activity);
        text.setText("Ad");
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.BLACK);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.LTGRAY);
        layout.addView(close);
        layout.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        dialog.setContentView(layout);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                dismiss();
            }
        });
        dialog.show();
    }

    /** The user closes the ad. */
    public void close() {
        if (hide()) {
            listener.onAdClosed();
        }
    }

    /** The ad is dismissed without its Close button. */
    public void dismiss() {
        if (hide()) {
            listener.onAdDismissed();
        }
    }

    private boolean hide() {
        if (dialog == null) {
            return false;
        }
        dialog.dismiss();
        dialog = null;
        return true;
    }
}
