package com.brivodor.klik;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swipe interception can be turned off.
 */
public class ImagePager extends ViewPager {

    private boolean mMaskTouchEvents = false;
    private boolean mWaitForDown = false;

    public ImagePager(Context context) {
        super(context);
    }

    public ImagePager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public synchronized boolean onInterceptTouchEvent(MotionEvent ev) {
        // While masked, or after unmasking until an ACTION_DOWN arrives, the pager never
        // intercepts the gesture.
        if (mMaskTouchEvents || (mWaitForDown && ev.getAction() != MotionEvent.ACTION_DOWN)) {
            return false;
        } else {
            // The first down after unmasking ends the wait.
            mWaitForDown = false;
            return super.onInterceptTouchEvent(ev);
        }
    }

    /**
     * Set whether or not touching interaction with the images is enabled.
     * @param mask True to not respond to touches, false to respond.
     */
    public synchronized void setMaskTouchEvents(boolean mask) {
        if (mMaskTouchEvents != mask) {
            mMaskTouchEvents = mask;

            // When touch is restored, ignore events until the next down so that
            // a gesture already in progress isn't picked up part-way through.
            if (!mask) {
                mWaitForDown = true;
            }
        }
    }

}
