/*
 * Turns touch downs and moves on a view into a 0 to 1 percentage of the touch's x across the
 * view's width. Callers read the result with getPercentage.
 */
package com.brivodor.klik.controls.slider;

import android.view.MotionEvent;
import android.view.View;

import com.brivodor.klik.Utils;

public class HorizontalTouchDelegate implements View.OnTouchListener {

    private float mPercentage;

    public HorizontalTouchDelegate() {
        mPercentage = 0;
    }

    public float getPercentage() {
        return mPercentage;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_MOVE)) {
            float touchPoint = event.getX();
            float width = v.getWidth();
            touchPoint = Utils.clamp(touchPoint, 0, width);
            // Example: x 150 on a 200-wide view gives 0.75. Touches past either edge are clamped
            // to 0 or 1; other actions are not consumed.
            mPercentage = touchPoint / width;
            return true;
        }
        return false;
    }
}
