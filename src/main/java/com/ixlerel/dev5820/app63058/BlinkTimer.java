/*
 * Repeats a task on the main looper. start posts tick after INTERVAL, tick runs the task and posts
 * itself again, and stop removes any pending tick, which ends the loop.
 */
package com.ixlerel.dev5820.app63058;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start until stop.
 */
public class BlinkTimer {
    private static final long INTERVAL = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposting only after the task returns makes each period 500 ms plus the task's own
            // run time.
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkTimer(final Runnable task) {
        this.task = task;
    }

    public void start() {
        // A second start restarts the period instead of adding another loop.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
