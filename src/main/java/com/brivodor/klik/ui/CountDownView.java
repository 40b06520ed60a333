/*
 * Compound view that shows a countdown number: it inflates its own layout and writes the remaining
 * seconds as text into the inflated countdown TextView.
 */
package com.brivodor.klik.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivodor.klik.R;

public class CountDownView extends LinearLayout {

    private final TextView mCountdownTimeView;

    public CountDownView(Context context) {
        this(context, null);
    }

    public CountDownView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountDownView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CountDownView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOrientation(VERTICAL);
        final LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the layout's views become children of this vertical
        // LinearLayout, and the lookup below can only succeed after this call.
        inflater.inflate(R.layout.countdownview_layout, this, true);
        mCountdownTimeView = (TextView) findViewById(R.id.countdown_time);
    }

    public void setSecondsRemaining(long secondsRemaining) {
        // Plain decimal text, for example 3 becomes "3"; no formatting or bounds are applied.
        mCountdownTimeView.setText(Long.toString(secondsRemaining));
    }
}
