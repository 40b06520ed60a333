/*
 * Exposes one grid line position of a PreviewGridDrawable as an Integer property, so an animator
 * can read and write it. Subclasses supply the read and write for a particular line, while get and
 * set stay final so every subclass shares the same boxing and mapping.
 */
package com.brivodor.klik.ui.grid;

import android.support.annotation.NonNull;
import android.util.Property;

import com.brivodor.klik.ui.PreviewGridDrawable;

public abstract class GridLineProperty extends Property<PreviewGridDrawable, Integer> {
    public GridLineProperty(String name) {
        super(Integer.class, name);
    }

    @Override
    public final Integer get(PreviewGridDrawable d) {
        return getGridLinePos(d);
    }

    protected abstract int getGridLinePos(@NonNull PreviewGridDrawable d);

    // A position of 0 is passed on as -1.
    @Override
    public final void set(PreviewGridDrawable d, Integer position) {
        setGridLinePos(d, (position == 0)? -1 : position);
    }

    protected abstract void setGridLinePos(@NonNull PreviewGridDrawable d, int position);
}
