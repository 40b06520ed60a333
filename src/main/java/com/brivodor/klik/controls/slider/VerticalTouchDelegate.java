/*
 * Turns touch downs and moves on a view into a 0 to 1 percentage of the touch's y, counted up from
 * the bottom. Callers read the result with getPercentage.
 */
package com.brivodor.klik.controls.slider;

import android.view.MotionEvent;
import android.view.View;

import com.brivodor.klik.Utils;

public class VerticalTouchDelegate implements View.OnTouchListener {

    private float mPercentage;

    public VerticalTouchDelegate() {
        mPercentage = 0;
    }

    public float getPercentage() {
        return mPercentage;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_MOVE)) {
            float touchPoint = event.getY();
            float height = v.getHeight();
            touchPoint = Utils.clamp(touchPoint, 0, height);
            // Inverted so the top edge gives 1 and the bottom 0. For example, y 50 on a 200-high
            // view gives 1 - 0.25 = 0.75.
            mPercentage = 1f - touchPoint / height;
            return true;
        }
        return false;
    }
}
