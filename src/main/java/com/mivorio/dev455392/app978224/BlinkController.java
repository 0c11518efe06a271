/*
 * The tick reposts itself after each step while running is set, so start runs the step at once and
 * then every INTERVAL_MS; stop clears the flag and removes any queued tick.
 */
package com.mivorio.dev455392.app978224;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step on the main thread every half second from start() until stop().
 */
final class BlinkController {
    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                step.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    BlinkController(Runnable step) {
        this.step = step;
    }

    void start() {
        // Without this guard a second start would post a second, parallel tick chain.
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
