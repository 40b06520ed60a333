package com.brivodor.klik.exif;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * One EXIF entry. The value is a {@link String} for ASCII, a {@code long[]} for BYTE, SHORT,
 * LONG and UNDEFINED, and a {@link Rational}{@code []} for RATIONAL and SRATIONAL.
 */
public class ExifTag {
    static final short TYPE_BYTE = 1;
    static final short TYPE_ASCII = 2;
    static final short TYPE_SHORT = 3;
    static final short TYPE_LONG = 4;
    static final short TYPE_RATIONAL = 5;
    static final short TYPE_UNDEFINED = 7;
    static final short TYPE_SRATIONAL = 10;

    /** IFD in the upper 16 bits, TIFF tag number in the lower 16 bits */
    final int mTagId;
    final short mType;
    @NonNull
    final Object mValue;

    ExifTag(int tagId, short type, @NonNull Object value) {
        mTagId = tagId;
        mType = type;
        mValue = value;
    }

    /** @return the number of components, as written in the IFD entry */
    int getComponentCount() {
        if (mValue instanceof String) {
            // ASCII counts the terminating NUL
            return ((String) mValue).length() + 1;
        }
        return mValue instanceof long[] ? ((long[]) mValue).length : ((Rational[]) mValue).length;
    }

    /** @return the first integer value, or {@code defaultValue} if the tag holds none */
    public long getValueAsLong(long defaultValue) {
        if (mValue instanceof long[] && ((long[]) mValue).length > 0) {
            return ((long[]) mValue)[0];
        }
        return defaultValue;
    }

    public int getValueAsInt(int defaultValue) {
        return (int) getValueAsLong(defaultValue);
    }

    /** @return the value of an ASCII tag; otherwise {@code null} */
    @Nullable
    public String getValueAsString() {
        return mValue instanceof String ? (String) mValue : null;
    }

    /**
     * @return the value as text whatever its type: BYTE and UNDEFINED as characters, other
     * numbers separated by spaces
     */
    @NonNull
    public String forceGetValueAsString() {
        if (mValue instanceof String) {
            return (String) mValue;
        }
        StringBuilder sb = new StringBuilder();
        if (mValue instanceof long[]) {
            for (long v : (long[]) mValue) {
                if (mType == TYPE_BYTE || mType == TYPE_UNDEFINED) {
                    sb.append((char) v);
                } else {
                    sb.append(sb.length() > 0 ? " " : "").append(v);
                }
            }
        } else {
            for (Rational r : (Rational[]) mValue) {
                sb.append(sb.length() > 0 ? " " : "").append(r);
            }
        }
        return sb.toString();
    }

    /** @return the first rational value, or {@code defaultValue}/1 if the tag holds none */
    @NonNull
    public Rational getValueAsRational(long defaultValue) {
        Rational[] values = getValueAsRationals();
        return values != null && values.length > 0 ? values[0] : new Rational(defaultValue, 1);
    }

    @Nullable
    public Rational[] getValueAsRationals() {
        return mValue instanceof Rational[] ? (Rational[]) mValue : null;
    }
}
