package com.mivorio.dev794332.app960094;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second, from start() until stop(). A second
 * start() while running changes nothing.
 */
public class Blinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        public void run() {
            if (running) {
                action.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public Blinker(Runnable action) {
        this.action = action;
    }

    /**
     * The first run comes at once, the next ones every INTERVAL_MS.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
