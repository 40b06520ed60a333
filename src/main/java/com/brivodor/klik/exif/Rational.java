package com.brivodor.klik.exif;

/**
 * A TIFF RATIONAL or SRATIONAL value: a numerator over a denominator.
 */
public class Rational {
    final long mNumerator;
    final long mDenominator;

    public Rational(long numerator, long denominator) {
        mNumerator = numerator;
        mDenominator = denominator;
    }

    public double toDouble() {
        return mNumerator / (double) mDenominator;
    }

    @Override
    public String toString() {
        return mNumerator + "/" + mDenominator;
    }
}
