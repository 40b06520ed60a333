/*
 * Lays out SelectorItem children in a horizontal row and marks the selected one with a filled
 * circle behind its icon, which slides between items and fades in or out. A tap calls selectItem,
 * which stores the index and either animates the circle's x position or fades it in; deselectItem
 * fades it out. The circle's x and the paint's alpha are its whole state, animated through the two
 * Property constants by a single AnimatorSet field, so each new move or fade cancels the previous
 * one. As the circle moves, each icon's tint is blended by its distance from the circle.
 */
package com.brivodor.klik.ui.grid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.util.AttributeSet;
import android.util.FloatProperty;
import android.util.Property;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivodor.klik.R;
import com.brivodor.klik.Utils;

public class SelectorGroup extends LinearLayout {
    private static final long DURATION_MILLIS = 300L;
    private static final int MAX_ALPHA = 0xFF;

    /**
     * Property to animate selector position.
     */
    private static final Property<SelectorGroup, Float> SELECTED_HIGHLIGHT_POSITION =
            new FloatProperty<SelectorGroup>("selected_highlight_pos") {
                @Override
                public Float get(SelectorGroup object) {
                    return object.mSelectedHighlightPos;
                }

                @Override
                public void setValue(SelectorGroup object, float value) {
                    object.setSelectedHighlightPos(value);
                }
            };

    /**
     * Property to animate selector alpha.
     */
    private static final Property<SelectorGroup, Integer> SELECTED_HIGHLIGHT_ALPHA =
            new Property<SelectorGroup, Integer>(Integer.class, "selected_highlight_alpha") {
                @Override
                public Integer get(SelectorGroup object) {
                    return object.mPaint.getAlpha();
                }

                @Override
                public void set(SelectorGroup object, Integer value) {
                    object.setSelectedHighlightAlpha(value != null ? value : 0);
                }
            };

    /**
     * Scratch rect reused by drawing and measuring, so neither allocates.
     */
    private final Rect mBounds = new Rect();
    private final ArgbEvaluator mArgbEvaluator = new ArgbEvaluator();

    private final Paint mPaint;

    private int mSelectedIndex = -1;
    /**
     * X of the circle centre in this view's pixels; -1 means no circle yet, which selectItem uses
     * to choose between sliding and fading in.
     */
    private float mSelectedHighlightPos = -1f;
    private AnimatorSet mPositionAnimator = null;
    private OnItemSelectorListener mListener = null;

    private @ColorInt int mHighlightedIconColor;
    private @ColorInt int mRestingIconColor;
    /**
     * Extra pixels added to the circle radius beyond the icon's half-diagonal.
     */
    private final float mHighlightRadiusPadding;

    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int i = indexOfChild(v);
            selectItem(i);
        }
    };

    public SelectorGroup(@NonNull Context context) {
        this(context, null);
    }

    public SelectorGroup(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectorGroup(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SelectorGroup(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // setOrientation below ignores its argument, so the row stays horizontal.
        super.setOrientation(HORIZONTAL);
        // ViewGroups skip onDraw by default; clearing this flag lets the circle be drawn.
        setWillNotDraw(false);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{
                android.R.attr.colorAccent
        });
        try {
            mPaint.setColor(context.getColor(R.color.highlight_color));
            // The circle starts fully transparent, so nothing shows until an item is selected.
            mPaint.setAlpha(0);
        } finally {
            ta.recycle();
        }
        mRestingIconColor = context.getColor(R.color.selector_group_default_tint);
        mHighlightedIconColor = context.getColor(R.color.selector_group_highlight_tint);

        mHighlightRadiusPadding =
                context.getResources().getDimensionPixelSize(R.dimen.highlight_radius_padding);
    }

    /**
     * With immediate the circle jumps and becomes opaque in one step; otherwise the slide is
     * animated, and if the circle is not yet opaque an alpha rise to 255 plays alongside it in the
     * same 300 ms.
     */
    private void animateTo(float newPos, boolean immediate) {
        if (mPositionAnimator != null) {
            mPositionAnimator.cancel();
        }

        if (immediate) {
            setSelectedHighlightPos(newPos);
            mPaint.setAlpha(MAX_ALPHA);

        } else {
            ObjectAnimator animatePos = ObjectAnimator.ofFloat(this,
                    SELECTED_HIGHLIGHT_POSITION, newPos);

            mPositionAnimator = new AnimatorSet();
            mPositionAnimator.setDuration(DURATION_MILLIS);
            mPositionAnimator.setInterpolator(new LinearOutSlowInInterpolator());
            AnimatorSet.Builder builder = mPositionAnimator.play(animatePos);

            if (mPaint.getAlpha() < MAX_ALPHA) {
                ObjectAnimator animateAlpha = ObjectAnimator.ofInt(this, SELECTED_HIGHLIGHT_ALPHA,
                        MAX_ALPHA);
                builder.with(animateAlpha);
            }

            mPositionAnimator.start();
        }
    }

    private void drawSelectedItem(@NonNull Canvas canvas) {
        getSelectedIconBounds(mSelectedIndex, mBounds);
        // The circle centres vertically on the selected icon, but its x comes from the animated
        // position, so it can sit between items during a slide.
        int cy = mBounds.top + mBounds.height() / 2;
        float radius = getHighlightRadius(mBounds.width());
        canvas.drawCircle(mSelectedHighlightPos, cy, radius, mPaint);
    }

    private void fadeHighlight(int destinationAlpha, boolean immediate) {
        fadeHighlight(destinationAlpha, immediate, null);
    }

    /**
     * onComplete runs at once when immediate, and otherwise only if the fade ends without being
     * cancelled.
     */
    private void fadeHighlight(int destinationAlpha, boolean immediate,
            @Nullable final Runnable onComplete) {
        if (mPositionAnimator != null) {
            mPositionAnimator.cancel();
        }

        if (immediate) {
            setSelectedHighlightAlpha(destinationAlpha);
            if (onComplete != null) {
                onComplete.run();
            }

        } else {
            mPositionAnimator = new AnimatorSet();
            ObjectAnimator animateAlpha = ObjectAnimator.ofInt(this, SELECTED_HIGHLIGHT_ALPHA,
                    destinationAlpha);

            mPositionAnimator.setDuration(DURATION_MILLIS);
            mPositionAnimator.setInterpolator(new LinearOutSlowInInterpolator());
            mPositionAnimator.play(animateAlpha);

            if (onComplete != null) {
                mPositionAnimator.addListener(new AnimatorListenerAdapter() {
                    // Cancelling an animator also delivers onAnimationEnd, so this flag keeps a
                    // cancelled fade from running onComplete.
                    private boolean mCancelled = false;

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        mCancelled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (!mCancelled) {
                            onComplete.run();
                        }
                    }
                });
            }

            mPositionAnimator.start();
        }
    }

    /**
     * Calculates radius of the highlight circle.
     *
     * @param iconWidth width of the icon in the item.
     */
    private float getHighlightRadius(int iconWidth) {
        // Half the width times √2 is half the diagonal of a square icon, so the circle reaches its
        // corners: a 48 px icon gives 24 × 1.414 ≈ 33.9 plus padding. The halving is integer
        // division, so 49 px also gives 24.
        return iconWidth / 2 * (float) Math.sqrt(2) + mHighlightRadiusPadding;
    }

    /**
     * A child that is not a SelectorItem reports position 0.
     */
    private float getItemPos(int i) {
        View child = getChildAt(i);
        if (child instanceof SelectorItem) {
            return getItemPos((SelectorItem) child);
        } else {
            return 0f;
        }
    }

    /**
     * Item left 100, icon left 20 and width 48 give 100 + 20 + 24 = 144, the icon centre in this
     * group's coordinates.
     */
    private float getItemPos(SelectorItem item) {
        ImageView iconView = item.getIconView();
        int width = iconView.getWidth();
        int itemLeft = item.getLeft();
        int iconLeft = iconView.getLeft();
        return itemLeft + iconLeft + width / 2;
    }

    /**
     * Finds the icon view for the selected index and compute its position.
     *
     * @param index index of the item.
     * @param outBounds rect containing bounds of the icon view for the index.
     */
    private void getSelectedIconBounds(int index, @NonNull Rect outBounds) {
        // Cleared first, so an out-of-range index yields an empty rect of width 0.
        outBounds.setEmpty();
        if (0 <= index && index < getChildCount()) {
            SelectorItem iconView = (SelectorItem) getChildAt(index);
            ImageView icon = iconView.getIconView();

            // Measured sizes are used so onMeasure can call this before layout.
            final int iconWidth = icon.getMeasuredWidth();
            final int iconHeight = icon.getMeasuredHeight();

            outBounds.left = iconView.getLeft() + icon.getLeft();
            outBounds.top = iconView.getTop() + icon.getTop();
            outBounds.right = outBounds.left + iconWidth;
            outBounds.bottom = outBounds.top + iconHeight;
        }
    }

    private void setSelectedHighlightAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidate();
    }

    private void setSelectedHighlightPos(float pos) {
        mSelectedHighlightPos = pos;
        updateSelectorItemIconColor(mSelectedHighlightPos);
        invalidate();
    }

    /**
     * Updates tint color as the {@code highlightPos} changes
     */
    private void updateSelectorItemIconColor(float highlightPos) {
        for (int i = 0, len = getChildCount(); i < len; i++) {
            View child = getChildAt(i);
            if (child instanceof SelectorItem) {
                SelectorItem selectorItem = (SelectorItem) child;
                float pos = getItemPos(selectorItem);
                ImageView icon = selectorItem.getIconView();
                int width = icon.getWidth();
                int hw = width / 2;
                float start = pos - hw;
                float fraction = 1f;

                // The fraction is 1 with the circle on the icon centre and 0 at half the icon
                // width away: with centre 144 and width 48, a highlight at 132 gives (132 − 120) /
                // 24 = 0.5, at 156 gives 1 − 12 / 24 = 0.5, and at 170 gives 0.
                if (highlightPos <= pos) {
                    fraction = Utils.clamp((highlightPos - start) / hw, 0f, 1f);
                } else {
                    fraction = 1f - Utils.clamp((highlightPos - pos) / hw, 0f, 1f);
                }

                int tint = (int) mArgbEvaluator.evaluate(fraction, mRestingIconColor,
                        mHighlightedIconColor);
                icon.getDrawable().setTint(tint);
            }
        }
    }

    @Override
    public void addView(View child) {
        // Besides the type check, this overload wires the tap listener.
        if (!(child instanceof SelectorItem)) {
            throw new IllegalArgumentException("Only SelectorItems can be added to this ViewGroup");
        }
        super.addView(child);
        child.setOnClickListener(mItemClickListener);
    }

    public void deselectItem() {
        deselectItem(false);
    }

    public void deselectItem(boolean immediate) {
        // The listener is told at once, but index and position reset only if the fade finishes
        // uncancelled; a selection made during the fade cancels it, so the circle then slides from
        // where it was.
        fadeHighlight(0, immediate, new Runnable() {
            @Override
            public void run() {
                mSelectedIndex = -1;
                mSelectedHighlightPos = -1f;
            }
        });
        if (mListener != null) {
            mListener.onItemDeselected(this);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Weight 1 with width 0 gives each child an equal share of the row width.
        LayoutParams layoutParams = super.generateDefaultLayoutParams();
        layoutParams.weight = 1f;
        layoutParams.width = 0;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        return layoutParams;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // onDraw runs before the children draw, so icons and labels paint over the circle.
        if (0 <= mSelectedIndex && mSelectedIndex < getChildCount()) {
            drawSelectedItem(canvas);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Making sure the children finds the click listeners, in case if they're added in xml.
        for (int i = 0, len = getChildCount(); i < len; i++) {
            View child = getChildAt(i);
            if (child instanceof SelectorItem) {
                child.setOnClickListener(mItemClickListener);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Re-places the circle without animation after each layout, so it follows its item when
        // positions change; with no selection getChildAt(-1) returns null and nothing happens.
        selectItem(mSelectedIndex, true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Grows the height by the first item's circle radius so the circle has room; with no
        // children the rect is empty and only the padding is added.
        getSelectedIconBounds(0, mBounds);

        int height = getMeasuredHeight() + Math.round(getHighlightRadius(mBounds.width()));
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    public void selectItem(int index) {
        selectItem(index, false);
    }

    public void selectItem(int index, boolean immediate) {
        // getChildAt returns null for an out-of-range index, so such an index is ignored without
        // changing state.
        if (getChildAt(index) instanceof SelectorItem) {
            mSelectedIndex = index;

            if (0 <= mSelectedIndex && mSelectedIndex < getChildCount()) {
                float newPos = getItemPos(mSelectedIndex);

                if (newPos >= 0) {
                    // An existing circle slides to the new item; otherwise it is placed there
                    // directly and faded in.
                    if (mSelectedHighlightPos > -1) {
                        animateTo(newPos, immediate);
                    } else {
                        mSelectedHighlightPos = newPos;
                        fadeHighlight(MAX_ALPHA, immediate);
                    }
                }

                // Fires on every accepted call, including a reselect of the current index and the
                // re-placement after each layout.
                if (mListener != null) {
                    mListener.onItemSelected(this, (SelectorItem) getChildAt(mSelectedIndex));
                }
            }
        }
    }

    /**
     * Selects the first SelectorItem whose tag equals the string; untagged children are skipped,
     * and no match changes nothing.
     */
    public void selectItem(String tag) {
        for (int i = 0, len = getChildCount(); i < len; i++) {
            View child = getChildAt(i);
            if (child instanceof SelectorItem) {
                if (child.getTag() != null && child.getTag().equals(tag)) {
                    selectItem(i);
                    break;
                }
            }
        }
    }

    public void setOnItemSelectedListener(@Nullable OnItemSelectorListener listener) {
        mListener = listener;
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(HORIZONTAL);
    }


    public interface OnItemSelectorListener {
        void onItemSelected(@NonNull SelectorGroup parent, @NonNull SelectorItem item);
        void onItemDeselected(@NonNull SelectorGroup parent);
    }
}
