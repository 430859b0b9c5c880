package com.pritevan.inappmessaging.banner;

import android.os.Handler;
import android.os.SystemClock;

/**
 * A one-shot runnable, which can be paused and resumed.
 */
public abstract class DelayedRunnable {

    /** Callback delay in milliseconds */
    private long delayMillis;
    private final Runnable callback;
    private final Handler handler;

    /** flag indicating the state, it's true while the callback is scheduled */
    private boolean running = false;
    /** timestamp when the timer was started */
    private long startedAt;

    public DelayedRunnable(long delayMillis) {
        this.delayMillis = delayMillis;
        // Binds to the Looper of the constructing thread, which must have one.
        handler = new Handler();
        callback = () -> {
            // If pause has run first, running is false and the elapsed delay is not reported.
            if (running) {
                // Pausing first allows start() again. The remaining delay is then about 0, so the
                // callback is posted at once.
                pause();
                onDelayElapsed();
            }
        };
    }

    protected abstract void onDelayElapsed();

    /**
     * Start timer. A second call does nothing until the [pause] method is called.
     */
    public final void start() {
        if (running) {
            return;
        }

        running = true;
        startedAt = SystemClock.elapsedRealtime();
        if (delayMillis > 0) {
            handler.postDelayed(callback, delayMillis);
        } else {
            handler.post(callback);
        }
    }

    /**
     * pause the timer and save remaining callback timings
     */
    public final void pause() {
        if (!running) {
            return;
        }

        running = false;
        handler.removeCallbacks(callback);
        // For example, a 5000 ms delay paused after 2000 ms leaves 3000 ms for the next start. If
        // the delay was overrun, the remainder is clamped at 0.
        delayMillis = Math.max(0, delayMillis - (SystemClock.elapsedRealtime() - startedAt));
    }
}
