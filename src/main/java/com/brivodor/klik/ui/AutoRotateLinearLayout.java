/*
 * Linear layout that forwards screen-rotation changes to each direct child that implements
 * AutoRotate, and does not rotate itself.
 */
package com.brivodor.klik.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class AutoRotateLinearLayout extends LinearLayout implements AutoRotate {

    public AutoRotateLinearLayout(Context context, @Nullable AttributeSet attrs) {
        // Unlike the other constructors, this one goes straight to the superclass with a zero
        // style attribute.
        super(context, attrs, 0);
    }

    public AutoRotateLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public AutoRotateLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onScreenRotationChanged(int newRotation) {
        // Children that are not AutoRotate are skipped, along with anything nested inside them.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof AutoRotate) {
                AutoRotate autoRotate = (AutoRotate) child;
                autoRotate.onScreenRotationChanged(newRotation);
            }
        }
    }
}
