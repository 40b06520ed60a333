/*
 * Text view that counts up from start, refreshed once a second by a runnable that reposts itself.
 * It shows either the elapsed time or, when toggled and a bitrate is known, a size estimated from
 * elapsed time and bitrate. Elapsed time is measured against SystemClock.uptimeMillis with paused
 * spans subtracted; start must come before setBitrate, pause and resume.
 */
package com.brivodor.klik.ui;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.format.Formatter;
import android.util.AttributeSet;

import com.brivodor.klik.Utils;

public class AutoRotateDurationView extends AutoRotateTextView {

    private static final int UPDATE_DURATION_MS = 1000;
    /**
     * Marks that no bitrate has been supplied; toggle does nothing while this is set.
     */
    private static final long UNKNOWN_BITRATE = -1;

    private long mBitrate;
    private boolean mShowDuration;
    private long mStartTimeMillis;
    private long mPauseTimeMillis;
    private long mTotalPauseTimeMillis;

    public AutoRotateDurationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoRotateDurationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void updateText() {
        // Example: started at 10000, paused 2000 ms in total, now 25000 gives 25000 - 10000 - 2000
        // = 13000 ms.
        long elapsedTimeMillis = SystemClock.uptimeMillis() - mStartTimeMillis - mTotalPauseTimeMillis;

        if (mShowDuration) {
            setText(Utils.getFormattedDuration(getContext(), elapsedTimeMillis));
        } else {
            // Example: 10000 ms at bitrate 8000000 gives 10000 * 8000000 / 8 / 1024 = 9765625,
            // which is passed to formatShortFileSize as a byte count.
            long fileSize = (elapsedTimeMillis * mBitrate) / Byte.SIZE / 1024;
            String text = Formatter.formatShortFileSize(getContext(), fileSize);
            setText(text);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the refresh loop so no callbacks keep running for a detached view.
        removeCallbacks(mUpdaterRunnable);
    }

    public void pause() {
        mPauseTimeMillis = SystemClock.uptimeMillis();
        removeCallbacks(mUpdaterRunnable);
    }

    public void reset() {
        setText(Utils.getFormattedDuration(getContext(), 0L));
    }

    public void resume() {
        // Adds the length of the latest pause, which relies on pause having set mPauseTimeMillis
        // first.
        mTotalPauseTimeMillis += SystemClock.uptimeMillis() - mPauseTimeMillis;
        post(mUpdaterRunnable);
    }

    public void setBitrate(int bitrate) {
        mBitrate = bitrate;
    }

    public void start() {
        mStartTimeMillis = SystemClock.uptimeMillis();
        mPauseTimeMillis = 0;
        mTotalPauseTimeMillis = 0;
        // The bitrate is cleared on every start, so setBitrate must be called after start for
        // toggle to have any effect.
        mBitrate = UNKNOWN_BITRATE;
        mShowDuration = true;
        post(mUpdaterRunnable);
    }

    public void stop() {
        removeCallbacks(mUpdaterRunnable);
        reset();
    }

    public void toggle() {
        if (mBitrate != UNKNOWN_BITRATE) {
            mShowDuration = !mShowDuration;
            updateText();
        }
    }

    private final Runnable mUpdaterRunnable = new Runnable() {
        @Override
        public void run() {
            updateText();
            // Reposting keeps the loop alive until pause, stop or detach removes it.
            postDelayed(this, UPDATE_DURATION_MS);
        }
    };

}
