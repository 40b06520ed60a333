/*
 * Shows a loading bar with a title, a description and a remaining-time text by inflating a layout
 * into this RelativeLayout and putting a LoadingBarDrawable into its image view. XML attributes
 * are read once, at construction, and go through the same public setters that callers use later.
 * The text setters write straight to the text views, while the colour, height and completion
 * setters forward to the drawable.
 */
package com.brivodor.klik.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivodor.klik.R;

public class LoadingProgressInfoView extends RelativeLayout {
    // Drawable for animating the loading bar
    private final LoadingBarDrawable mLoadingBarDrawable;
    // TextView for display title of the loading progress view
    private final TextView mLoadingProgressTitleView;
    // TextView for display description of the loading progress view
    private final TextView mLoadingProgressDescriptionView;
    // TextView for display the remaining time of the loading progress
    private final TextView mLoadingRemainingView;
    // ImageView to display the loading bar
    private final ImageView mLoadingBarImageView;

    public LoadingProgressInfoView(@NonNull Context context) {
        // Chains to the full constructor with 0 for both style arguments, so no default style is
        // applied.
        this(context, null, 0, 0);
    }

    public LoadingProgressInfoView(@NonNull Context context, @Nullable AttributeSet attr) {
        this(context, attr, 0, 0);
    }

    public LoadingProgressInfoView(@NonNull Context context, @Nullable AttributeSet attr, @AttrRes int defStyleAttr) {
        this(context, attr, defStyleAttr, 0);
    }

    public LoadingProgressInfoView(@NonNull Context context, @Nullable AttributeSet attr, @AttrRes int defStyleAttr,
                                   @StyleRes int defStyleRes) {
        super(context, attr, defStyleAttr, defStyleRes);

        // Layout Information
        LayoutInflater.from(context).inflate(R.layout.loading_progress_info_view, /*root*/ this, true);
        // One dimension is used for all four sides, and it replaces any padding given in XML
        // because it is set after the superclass constructor.
        int padding = getResources().getDimensionPixelSize(R.dimen.loading_progress_info_padding);

        setPadding(padding, padding, padding, padding);

        mLoadingBarDrawable = new LoadingBarDrawable(context);

        mLoadingProgressTitleView = findViewById(R.id.loading_progress_title);
        mLoadingProgressDescriptionView = findViewById(R.id.loading_progress_description);

        mLoadingRemainingView = findViewById(R.id.remaining_loading_time);

        mLoadingBarImageView = findViewById(R.id.loading_progress_image_view);
        // The drawable must exist before this line and before applyAttributes, since both use it.
        mLoadingBarImageView.setImageDrawable(mLoadingBarDrawable);

        // Runs last because its setters dereference the fields assigned above; calling it earlier
        // would hit null fields.
        applyAttributes(context, attr);
    }

    private void applyAttributes(@NonNull Context context, @Nullable AttributeSet attrs) {
        if (attrs == null) {
            // With no AttributeSet, as for views created in code, the texts and bar settings stay
            // as the layout and the drawable define them.
            return;
        }

        // The values below are read by index 0 to 5, so these indexes must follow the order of the
        // entries in the LoadingProgressInfoView styleable; reordering that declaration changes
        // which value each setter receives.
        final TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LoadingProgressInfoView, 0, 0);

        try {
            // A missing attribute gives null, which the text setters pass on to TextView.setText,
            // leaving that view empty.
            final String loadingProgressTitle = array.getString(0);
            final String loadingProgressDescription = array.getString(1);
            final String remainingTime = array.getString(2);
            final int loadingBarColor = array.getColor(3, Color.BLACK);
            final int loadingBarCompletedColor = array.getColor(4, Color.DKGRAY);
            // The default height is rounded because getDimensionPixelSize takes an int fallback;
            // the pixel result is then widened to float.
            final float loadingBarHeight = array.getDimensionPixelSize(5, Math.round(LoadingBarDrawable.getDefaultLoadingBarHeight(context)));
            setLoadingProgressTitle(loadingProgressTitle);
            setLoadingProgressDescription(loadingProgressDescription);
            setRemainingTimeText(remainingTime);
            setCurrentProgressColor(loadingBarColor);
            setRemainingProgressColor(loadingBarCompletedColor);
            setBarHeight(loadingBarHeight);
        } finally {
            // Recycled in finally so the TypedArray is released even if a setter throws.
            array.recycle();
        }
    }

    /**
     * Render a loading bar with the given height
     */
    public void setBarHeight(float loadingBarHeight) {
        mLoadingBarDrawable.setBarHeight(loadingBarHeight);
        // Requests a new layout so the image view is measured again after the bar height changes.
        mLoadingBarImageView.requestLayout();
    }

    public void setCompletionPercentage(int completion) {
        // Passed through unchanged; any range handling happens in the drawable.
        mLoadingBarDrawable.setCompletionPercentage(completion);
    }

    public void setCurrentProgressColor(@ColorInt int color) {
        mLoadingBarDrawable.setCurrentProgressColor(color);
    }

    public void setLoadingProgressDescription(@Nullable CharSequence description) {
        mLoadingProgressDescriptionView.setText(description);
    }

    public void setLoadingProgressTitle(@Nullable CharSequence title) {
        mLoadingProgressTitleView.setText(title);
    }

    public void setRemainingProgressColor(@ColorInt int color) {
        mLoadingBarDrawable.setRemainingProgressColor(color);
    }

    /**
     * Render a remaining text information
     */
    public void setRemainingTimeText(@Nullable CharSequence remaining) {
        mLoadingRemainingView.setText(remaining);
    }
}
