package com.brivodor.klik.ui;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import com.brivodor.klik.CameraUiBase;
import com.brivodor.klik.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Mode selector that supports horizontal scrolling
 */
public class ModeSelector extends FrameLayout {
    private static final String TAG = "KLIK>ModeSelector";
    private static final int SCROLL_ANIMATION_DELAY_MS = 120;

    /**
     * Decides whether a snap also notifies the listener. While it is false, snapAndChange only
     * scrolls back to the current selection.
     */
    private AtomicBoolean mModeChangeEnabled;
    private AutoRotateLinearLayout mContentView;
    private CameraUiBase.BaseModeAdapter mAdapter;
    private HorizontalScrollView mScrollView;
    private int mSpacerWidth;
    private int mItemHeight;
    private int[] mSnapPositions;
    private View mDummyL;
    private View mDummyR;
    /**
     * -1 means nothing is selected yet. onLayout then snaps to item 0.
     */
    private int mSelectedPosition = -1;
    private ModeChangedListener mListener;
    private Handler mHandler = new Handler();
    /**
     * Reads mSelectedPosition when it runs, so the listener sees the latest snap, not the one that
     * posted it.
     */
    private Runnable mModeChangeRunnable = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                mListener.onModeChanged(mSelectedPosition);
            }
        }
    };

    private int mTouchSlop;
    private int mFlingVelocity;
    private SnapScroller mScroller;

    public ModeSelector(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ModeSelector(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ModeSelector(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr,
                        @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mFlingVelocity = vc.getScaledMinimumFlingVelocity();

        int backgroundColor = context.getColor(R.color.translucent_background_light);

        mSpacerWidth = context.getResources().getDimensionPixelSize(R.dimen.mode_selector_spacer);
        mItemHeight = context.getResources().getDimensionPixelSize(R.dimen.camera_mode_item_height);

        mScrollView = new MyScrollView(context);
        mScrollView.setHorizontalScrollBarEnabled(false);

        mContentView = new AutoRotateLinearLayout(context, null);

        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT. The scroll view fills the width, wraps its
        // height and is centred vertically.
        addView(mScrollView, makeFrameLayoutParam(-1, -2, Gravity.CENTER_VERTICAL));
        // The content wraps its width, so it can grow wider than the selector and scroll.
        mScrollView.addView(mContentView, new ViewGroup.LayoutParams(-2, -1));

        mDummyL = new View(context);
        mDummyR = new View(context);

        mScroller = new SnapScroller(context);

        setBackgroundColor(backgroundColor);

        mModeChangeEnabled = new AtomicBoolean();
    }

    /**
     * Adds child views to this mode selector.
     */
    private void addChildren() {
        mContentView.removeAllViews();

        // Holds one scroll X per adapter item. Child i of mContentView is item i - 1, because
        // mDummyL sits at index 0.
        mSnapPositions = new int[mAdapter.getCount()];

        // combining width + height constraints for the dummy views in the beginning and the end
        // so that the content is centered when scrolled all the way to left or right end.
        mContentView.addView(mDummyL, makeLinearLayoutParam(mSpacerWidth, mItemHeight));

        for (int i = 0; i < mAdapter.getCount(); i++) {
            // The adapter must return AutoRotateTextView instances, or this cast throws.
            AutoRotateTextView child = (AutoRotateTextView) mAdapter.getView(i, /* unused */ null, mContentView);
            child.setGravity(Gravity.CENTER_VERTICAL);

            mContentView.addView(child, makeLinearLayoutParam(ViewGroup.LayoutParams.WRAP_CONTENT, mItemHeight));
        }

        mContentView.addView(mDummyR, makeLinearLayoutParam(mSpacerWidth, mItemHeight));
        // Before the first layout this leaves every entry at 0. onLayout recomputes the positions
        // once real widths exist.
        updateSnapPositions();
    }

    private FrameLayout.LayoutParams makeFrameLayoutParam(int width, int height, int gravity) {
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = gravity;
        return params;
    }

    /**
     * Creates layout params for the children.
     *
     * @param width  desired width
     * @param height desired height
     * @return generated layout params
     */
    private LinearLayout.LayoutParams makeLinearLayoutParam(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    /**
     * This method calculates the scroll x value that is considered to be centered for all the
     * modes. This method will be invoked after a layout change to re-calculate positions
     * of the scroll x values.
     */
    private void updateSnapPositions() {
        // Converts each item's centre into the scroll X that lines it up with the selector's
        // centre. For an item with left 500 and width 200 in a 1000 px selector, the result is 500
        // + 100 - 500 = 100.
        if (getWidth() == 0) {
            // This layout is not ready yet.
            return;
        }
        // Calculate scroll position to center the i-th item.
        for (int i = 1; i < mContentView.getChildCount() - 1; i++) {
            View item = mContentView.getChildAt(i);
            // Center of the item is aligned with the center of the horizontal ModeSelector.
            mSnapPositions[i - 1] = item.getLeft()
                    + item.getWidth() / 2
                    - getWidth() / 2;

        }
    }

    /**
     * Returns the snap position the view should scroll to when the user stops scrolling. It returns
     * the position that the camera mode scroller will scroll to if it is flung in the current
     * scroll direction.
     *
     * @param scrollPosition The amount of pixels to scroll by horizontally
     */
    protected int getSnapPosition(int scrollPosition) {
        // Picks the item whose snap position is nearest to the current scroll plus scrollPosition.
        // For positions {0, 200, 400} and a scroll X of 150, it returns 1, since 150 < 100 fails
        // and 150 < 300 holds.
        if (getWidth() == 0) {
            // We haven't been laid out yet, so we can't know where to snap
            return 0;
        }

        final int scrollX = mScrollView.getScrollX() + scrollPosition;

        for (int i = 0; i < mSnapPositions.length - 1; i++) {
            // Snap to the first item whose midpoint with the next item lies beyond the scroll position.
            if (scrollX < (mSnapPositions[i] + mSnapPositions[i + 1]) / 2) {
                return i;
            }
        }

        return mSnapPositions.length - 1;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops a pending mode-change notification, so the listener is not called after the view
        // leaves the window.
        mHandler.removeCallbacks(mModeChangeRunnable);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A hidden selector skips this. When visible, every layout re-centres the selected item
        // using freshly computed positions.
        if (getVisibility() == VISIBLE) {
            updateSnapPositions();
            if (mSelectedPosition < 0) {
                snapTo(0);
            } else {
                snapTo(mSelectedPosition);
            }
        }
    }

    public void setAdapter(CameraUiBase.BaseModeAdapter adapter) {
        mAdapter = adapter;
        addChildren();
        // Reset after rebuilding the children, so the next layout snaps to the first item of the
        // new adapter.
        mSelectedPosition = -1;
    }

    public void setListener(ModeChangedListener listener) {
        mListener = listener;
    }

    public void setModeChangeEnabled(boolean enabled) {
        mModeChangeEnabled.set(enabled);
    }

    /**
     * Snaps to a position and triggers mode switching to that position.
     *
     * @param newSelected target position of the mode change
     */
    public void snapAndChange(int newSelected) {
        if (mModeChangeEnabled.get()) {
            snapTo(newSelected);
            // Removing before posting debounces the notification. Several snaps within 120 ms
            // produce one callback with the final position.
            mHandler.removeCallbacks(mModeChangeRunnable);
            mHandler.postDelayed(mModeChangeRunnable, SCROLL_ANIMATION_DELAY_MS);
        } else {
            snapTo(mSelectedPosition);
        }
    }

    /**
     * Snaps to a position by scrolling to it and highlighting it without
     * triggering mode switching.
     *
     * @param newSelected position to snap to
     */
    public void snapTo(int newSelected) {
        // smoothScrollBy is relative, so the target is turned into a delta from the current
        // scroll.
        int scrollPosition = mSnapPositions[newSelected] - mScrollView.getScrollX();
        for (int i = 1; i < mContentView.getChildCount() - 1; i++) {
            View child = mContentView.getChildAt(i);
            // The two spacer views at either end are skipped. Child i is highlighted when item i -
            // 1 is the target.
            child.setSelected((i - 1) == newSelected);
        }
        mSelectedPosition = newSelected;
        mScrollView.smoothScrollBy(scrollPosition, 0);
    }

    /**
     * This listener gets called when user scrolled the mode selector and the
     * current mode selection got changed.
     */
    public interface ModeChangedListener {
        /**
         * Called when the mode is changed.
         *
         * @param newSelected index of the current selected mode
         */
        void onModeChanged(int newSelected);
    }

    /**
     * Our horizontal scroll view.
     */
    private class MyScrollView extends HorizontalScrollView {
        private int mDownX;
        private int mLastX;
        private boolean mScrolling = false;
        private boolean mGestureInProgress;
        private long mDownTS = -1L;

        public MyScrollView(Context context) {
            super(context);
        }

        /**
         * Leaves touches to the mode items until the finger travels more than the touch slop
         * horizontally, then takes the gesture. Raw X is used because local coordinates shift as
         * the view scrolls.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = (int) ev.getRawX();
                    mLastX = mDownX;
                    mScrolling = false;
                    mDownTS = ev.getEventTime();
                    break;
                case MotionEvent.ACTION_UP:
                    mDownTS = -1L;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mScrolling) {
                        return true;
                    } else {
                        if (Math.abs(ev.getRawX() - mDownX) > mTouchSlop) {
                            mScrolling = true;
                            return true;
                        }
                    }
                    break;
            }
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Computed for every action, so mLastX follows each event, including the first move
            // after interception.
            int deltaX = (int) ev.getRawX() - mLastX;
            mLastX = (int) ev.getRawX();
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mScrolling) {
                        mScrolling = false;
                        long duration = ev.getEventTime() - mDownTS;
                        // The distance is scaled to pixels per 100 ms. For example, 300 px in 150
                        // ms gives 200.
                        long velocity = (int) ev.getRawX() - mDownX;
                        velocity = velocity * 100 / duration;
                        if (Math.abs(velocity) > mFlingVelocity) {
                            double splineFlingDistance = mScroller.getSplineFlingDistance((int) velocity);
                            int snapPos = getSnapPosition((int) (velocity > 0 ? -splineFlingDistance : splineFlingDistance));
                            snapAndChange(snapPos);
                        } else {
                            snapAndChange(getSnapPosition(0));
                        }
                        return true;
                    }
                    // A release without a drag snaps to the item nearest the current scroll.
                    snapAndChange(getSnapPosition(0));
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mScrolling) {
                        // The content follows the finger: a drag to the right scrolls left.
                        scrollBy(-deltaX, 0);
                        return true;
                    }
                    break;
            }
            return false;
        }
    }

    /**
     * This class is used to compute how far to travel given a fling velocity.
     */
    /* package */ static class SnapScroller extends OverScroller {
        /**
         * Spline fling model. It turns a velocity into the distance a fling would travel.
         */
        private static final float INFLEXION = 0.35f;
        /**
         * ln(0.78) / ln(0.9) is about 2.358.
         */
        private static float DECELERATION_RATE =
                (float) (Math.log(0.78) / Math.log(0.9));
        private float mFlingFriction = ViewConfiguration.getScrollFriction();
        private float mPhysicalCoeff;

        public SnapScroller(Context context) {
            super(context);
            // The density scaled to dots per inch, e.g. 2.625 x 160 = 420.
            final float ppi = context.getResources().getDisplayMetrics().density * 160.0f;
            mPhysicalCoeff = ppi
                    * 386.0878f // gravity in inch/s^2
                    * 0.84f;     // look and feel tuning
        }

        private double getSplineDeceleration(int velocity) {
            // Math.abs makes both directions give the same value. A velocity of 0 gives log(0),
            // negative infinity.
            return Math.log(INFLEXION * Math.abs(velocity)
                    / (mFlingFriction * mPhysicalCoeff));
        }

        /*
         * Returns the distance covered by applying a spline curve fling
         * with the initial velocity
         */
        private double getSplineFlingDistance(int velocity) {
            // distance = friction x coeff x exp(rate / (rate - 1) x l). The exponent factor is
            // about 1.736. The result is always positive, and 0 for a velocity of 0.
            final double l = getSplineDeceleration(velocity);
            final double decelMinusOne = DECELERATION_RATE - 1.0;
            return mFlingFriction * mPhysicalCoeff
                    * Math.exp(DECELERATION_RATE / decelMinusOne * l);
        }
    }
}
