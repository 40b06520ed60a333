package com.brivodor.klik.ui;

import android.view.View;

/**
 * Prevents multiple clicks on the same view (or any other view) within a certain amount of time.
 */
public abstract class DebouncingOnClickListener implements View.OnClickListener {

    public static final int DEFAULT_DEBOUNCE_DELAY_MS = 500;

    /**
     * Static, so a click through any instance blocks every debounced listener in the process until
     * ENABLE_AGAIN runs.
     */
    private static boolean enabled = true;
    private static final Runnable ENABLE_AGAIN = new Runnable() {
        @Override public void run() {
            enabled = true;
        }
    };

    private int mDelay = 0;

    /**
     * Constructs a new option for handling {@link View.OnClickListener}s.
     *
     * @param delayMs how many milliseconds the listener should wait for additional
     *                clicks before making itself available again.
     */
    public DebouncingOnClickListener(int delayMs) {
        // A zero or negative delay leaves mDelay at 0, which re-enables clicks on the next pass of
        // the view's message queue.
        if (delayMs > 0) {
            mDelay = delayMs;
        }
    }

    /**
     * Implement this in your subclass instead of {@link View.OnClickListener#onClick(View)}.
     * Replaces {@link View.OnClickListener#onClick(View)}
     *
     * @param v The view that was clicked.
     */
    public abstract void doClick(View v);

    @Override
    public final void onClick(View v) {
        if (enabled) {
            enabled = false;
            // Re-enabling is posted before doClick runs, so it is still scheduled even if doClick
            // throws.
            v.postDelayed(ENABLE_AGAIN, mDelay);

            doClick(v);
        }
    }
}
