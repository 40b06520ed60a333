package com.brivodor.klik.viewer360;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * GL view of a 360 picture, steered by touch: drag to look around, pinch to zoom, tap for the
 * renderer's click, fling to keep turning. Callers set the renderer with
 * {@link #setRenderer(Renderer)} themselves.
 */
public class Base360View extends GLSurfaceView {

    /**
     * Zoom steps this small are left to accumulate; the renderer ignores them.
     */
    private static final float MIN_ZOOM_STEP = 0.005f;
    /**
     * A fling's speed falls by a factor e every this many milliseconds.
     */
    private static final float FLING_DECAY_MS = 350f;
    /**
     * A fling ends below this speed, in pixels per second.
     */
    private static final float FLING_STOP_VELOCITY = 50f;

    /**
     * True while a fling turns the view.
     */
    public boolean mIsFling = false;

    private final Base360Renderer mRenderer;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;

    private float mFlingVelocity;
    private long mFlingTime;

    private final Runnable mFlingStep = new Runnable() {
        @Override
        public void run() {
            if (!mIsFling) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            long elapsed = now - mFlingTime;
            mFlingTime = now;
            mRenderer.adjustLongitude(mFlingVelocity * elapsed / 1000f);
            mFlingVelocity *= (float) Math.exp(-elapsed / FLING_DECAY_MS);
            if (Math.abs(mFlingVelocity) < FLING_STOP_VELOCITY) {
                mIsFling = false;
            } else {
                postOnAnimation(this);
            }
        }
    };

    private final GestureDetector.SimpleOnGestureListener mGestureListener =
            new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops a running fling.
            stopFling();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mScaleDetector.isInProgress()) {
                return false;
            }
            // The distances are from the new point to the old one; the picture follows the finger.
            mRenderer.adjustLongitude(-distanceX);
            mRenderer.adjustLatitude(-distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mScaleDetector.isInProgress()) {
                return false;
            }
            mFlingVelocity = velocityX;
            mFlingTime = SystemClock.uptimeMillis();
            mIsFling = true;
            postOnAnimation(mFlingStep);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            mRenderer.onClick();
            return true;
        }
    };

    private final ScaleGestureDetector.SimpleOnScaleGestureListener mScaleListener =
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float step = detector.getScaleFactor() - 1f;
            if (Math.abs(step) <= MIN_ZOOM_STEP) {
                // Not consumed, so the detector keeps measuring from the last applied step.
                return false;
            }
            mRenderer.adjustPlanetScale(step);
            return true;
        }
    };

    public Base360View(@NonNull Context context, @NonNull Base360Renderer renderer) {
        super(context);
        mRenderer = renderer;
        setEGLContextClientVersion(2);
        mGestureDetector = new GestureDetector(context, mGestureListener);
        mScaleDetector = new ScaleGestureDetector(context, mScaleListener);
    }

    private void stopFling() {
        mIsFling = false;
        removeCallbacks(mFlingStep);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void onPause() {
        stopFling();
        super.onPause();
    }
}
