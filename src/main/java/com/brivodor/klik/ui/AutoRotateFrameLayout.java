/*
 * Frame layout that passes screen-rotation changes on to its direct children that implement
 * AutoRotate, without rotating itself. Children that do not implement AutoRotate are skipped, and
 * so is everything nested inside them.
 */
package com.brivodor.klik.ui;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class AutoRotateFrameLayout extends FrameLayout implements AutoRotate {

    public AutoRotateFrameLayout(@NonNull Context context) {
        super(context);
    }

    public AutoRotateFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoRotateFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public AutoRotateFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onScreenRotationChanged(int newRotation) {
        // Only direct children are visited; deeper nesting works only when each container in
        // between is itself AutoRotate and forwards the call again.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof AutoRotate) {
                AutoRotate autoRotate = (AutoRotate) child;
                autoRotate.onScreenRotationChanged(newRotation);
            }
        }
    }
}
