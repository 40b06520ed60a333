/*
 * Holds six image-processing settings: three float intensities and three camera2 mode constants
 * for noise reduction, edge and aberration correction, defaulting to the high-quality modes.
 * Instances expose only getters, and the nested Builder writes their fields directly. No value is
 * range-checked here.
 */
package com.brivodor.klik;

import android.hardware.camera2.CaptureRequest;
import android.support.annotation.NonNull;

public class ClearsightParams {

    public static final float DEFAULT_BR_INTENSITY = 0.35f;
    public static final float DEFAULT_SMOOTHING_INTENSITY = 0f;

    public static final float DEFAULT_SHARPNESS = 0.45f;

    public static final int DEFAULT_NOISE_REDUCTION = CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY;

    public static final int DEFAULT_EDGE_MODE = CaptureRequest.EDGE_MODE_HIGH_QUALITY;

    public static final int DEFAULT_COLOR_CORRECTION_ABERRATION = CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY;

    /**
     * Shared default instance; Builder does not start from it, so builder setters never change it.
     */
    public static final ClearsightParams DEFAULT = createDefault();

    private float mBrIntensity = DEFAULT_BR_INTENSITY;
    private float mSmoothingIntensity = DEFAULT_SMOOTHING_INTENSITY;
    private float mSharpness = DEFAULT_SHARPNESS;

    private int mNoiseReduction = DEFAULT_NOISE_REDUCTION;
    private int mEdgeMode = DEFAULT_EDGE_MODE;
    private int mColorCorrectionAberration = DEFAULT_COLOR_CORRECTION_ABERRATION;

    public ClearsightParams(float brIntensity, float smoothingIntensity, float sharpness, int colorCorrectionAberration, int noiseReduction, int edgeMode) {
        mBrIntensity = brIntensity;
        mSmoothingIntensity = smoothingIntensity;
        mSharpness = sharpness;
        mColorCorrectionAberration = colorCorrectionAberration;
        mNoiseReduction = noiseReduction;
        mEdgeMode = edgeMode;
    }

    @NonNull
    private static ClearsightParams createDefault() {
        return new ClearsightParams(
            DEFAULT_BR_INTENSITY,
            DEFAULT_SMOOTHING_INTENSITY,
            DEFAULT_SHARPNESS,
            DEFAULT_COLOR_CORRECTION_ABERRATION,
            DEFAULT_NOISE_REDUCTION,
            DEFAULT_EDGE_MODE);
    }

    public float getBrIntensity() {
        return mBrIntensity;
    }

    public int getColorCorrectionAberration() {
        return mColorCorrectionAberration;
    }

    public int getEdgeMode() {
        return mEdgeMode;
    }

    public int getNoiseReduction() {
        return mNoiseReduction;
    }

    public float getSharpness() {
        return mSharpness;
    }

    public float getSmoothingIntensity() {
        return mSmoothingIntensity;
    }

    public static class Builder {

        private ClearsightParams mParams;

        public Builder() {
            // A fresh default instance, not DEFAULT, so the setters below cannot alter the shared
            // constant.
            mParams = createDefault();
        }

        @NonNull
        public ClearsightParams build() {
            // Returns the builder's own instance rather than a copy, so setters called after
            // build() still change the object already returned.
            return mParams;
        }

        @NonNull
        public Builder from(@NonNull ClearsightParams params) {
            // Copies the given instance, so later setters leave the source params untouched.
            mParams = new ClearsightParams(
                params.getBrIntensity(),
                params.getSmoothingIntensity(),
                params.getSharpness(),
                params.getColorCorrectionAberration(),
                params.getNoiseReduction(),
                params.getEdgeMode());

            return this;
        }

        @NonNull
        public Builder setBrIntensity(float brIntensity) {
            mParams.mBrIntensity = brIntensity;
            return this;
        }

        @NonNull
        public Builder setColorCorrectionAberration(int colorCorrectionAberration) {
            mParams.mColorCorrectionAberration = colorCorrectionAberration;
            return this;
        }

        @NonNull
        public Builder setEdgeMode(int edgeMode) {
            mParams.mEdgeMode = edgeMode;
            return this;
        }

        @NonNull
        public Builder setNoiseReduction(int noiseReduction) {
            mParams.mNoiseReduction = noiseReduction;
            return this;
        }

        @NonNull
        public Builder setSharpness(float sharpness) {
            mParams.mSharpness = sharpness;
            return this;
        }

        @NonNull
        public Builder setSmoothingIntensity(float smoothingIntensity) {
            mParams.mSmoothingIntensity = smoothingIntensity;
            return this;
        }
    }
}
