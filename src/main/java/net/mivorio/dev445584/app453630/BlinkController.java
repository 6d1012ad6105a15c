package net.mivorio.dev445584.app453630;

import android.os.Handler;
import android.os.Looper;

/** Runs its tick every half second on the main thread between start() and stop(). */
public final class BlinkController implements Runnable {
    private static final long PERIOD = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        handler.removeCallbacks(this);
        handler.post(this);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        tick.run();
        handler.postDelayed(this, PERIOD);
    }
}
