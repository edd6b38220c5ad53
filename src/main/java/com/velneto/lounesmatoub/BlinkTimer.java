package com.velneto.lounesmatoub;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval once its runnable is posted, until the runnable is removed from
 * the handler.
 */
public class BlinkTimer {
    public boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;
    public long interval = 500L;

    public BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, interval);
            }
        };
    }
}
