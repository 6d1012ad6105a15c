package net.adnetwork;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for an ad network's banner view: ads can't be had here. It shows a plain grey "Ad"
 * box, and each load succeeds on the main thread.
 */
public class AdView extends TextView {
    public interface Listener {
        void onAdLoaded();
    }

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
        setMinHeight(100);
    }

    public void loadAd(final Listener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAdLoaded();
            }
        });
    }
}
