/*
 * Builds one selector entry by inflating its layout into itself, keeping the icon and label views,
 * then filling both from XML attributes. SelectorGroup reads the icon view to place its circle and
 * tint the icon.
 */
package com.brivodor.klik.ui.grid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivodor.klik.R;

/**
 * ViewGroup that has an icon view (iconView) and an accompanying text label underneath it.
 */
public class SelectorItem extends LinearLayout {
    private final ImageView mIconView;
    private final TextView mLabel;

    public SelectorItem(@NonNull Context context) {
        this(context, null);
    }

    public SelectorItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectorItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SelectorItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // The inflated children attach to this view, so both lookups below search inside this
        // item.
        LayoutInflater.from(context).inflate(R.layout.selector_item_layout, this, true);
        mIconView = (ImageView) findViewById(R.id.selection_icon);
        mLabel = (TextView) findViewById(R.id.selection_label);
        applyAttributes(context, attrs);
        setOrientation(VERTICAL);
    }

    private void applyAttributes(@NonNull Context context, @Nullable AttributeSet attrs) {
        // Without attributes, as when built in code, the icon and label keep what the layout gives
        // them.
        if (attrs == null) {
            return;
        }

        TypedArray ta = null;
        try {
            ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SelectorItem,
                    0, 0);
            // Index 0 is the icon drawable and index 1 the label text.
            Drawable image = ta.getDrawable(0);
            String label = ta.getString(1);
            mIconView.setImageDrawable(image);
            mLabel.setText(label);

        } finally {
            if (ta != null) {
                ta.recycle();
            }
        }
    }

    /**
     * Package-private so SelectorGroup can read the icon's bounds and set its tint.
     */
    ImageView getIconView() {
        return mIconView;
    }

    @Override
    public void setOrientation(int orientation) {
        // Ignores the argument, so the label always stays below the icon.
        super.setOrientation(VERTICAL);
    }
}
