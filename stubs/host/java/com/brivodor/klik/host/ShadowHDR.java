// Robolectric stand-in for the vendor HDR library libjni_hdr (natives of
// com.arcsoft.camera.hdr.HDR). No HDR merge is rebuilt: the result is the normal exposure.
package com.brivodor.klik.host;

import android.util.Log;

import com.arcsoft.camera.hdr.HDRRawImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Backlight detection rates the contrast of the luma plane: the mean distance of the sampled
 * pixels from their mean luma, over 128 (0 for a flat frame, 1 for half black and half white).
 * Merging reports success and leaves the normal exposure as the result.
 */
@Implements(className = "com.arcsoft.camera.hdr.HDR", isInAndroidSdk = false)
public class ShadowHDR {
    private static final String TAG = "ShadowHDR";

    private static final int ERROR_NONE = 0;
    private static final int MERR_INVALID_PARAM = 2;
    private static final int NORMAL_BRACKET = 0;
    private static final int SAMPLE_STEP = 16;

    private static long sNextHandle = 1;

    private long mHandle;
    private final HDRRawImage[] mBrackets = new HDRRawImage[3];

    @Implementation
    protected int HDR_GetHDRInfo(ByteBuffer[] planes, int engineMode, int exposureBracketIndex,
            int width, int height, int minEV, int maxEV, int flag, int format,
            int[] bracketSteps, int[] numBrackets, float[] isBacklit) {
        ByteBuffer luma = planes[0].duplicate();
        int size = Math.min(luma.limit(), width * height);
        long sum = 0;
        int count = 0;
        for (int i = 0; i < size; i += SAMPLE_STEP) {
            sum += luma.get(i) & 0xFF;
            count++;
        }
        if (count == 0) {
            return MERR_INVALID_PARAM;
        }
        float mean = (float) sum / count;
        float deviation = 0;
        for (int i = 0; i < size; i += SAMPLE_STEP) {
            deviation += Math.abs((luma.get(i) & 0xFF) - mean);
        }
        isBacklit[0] = Math.min(1f, deviation / count / 128f);
        numBrackets[0] = 3;
        bracketSteps[0] = 0;
        bracketSteps[1] = minEV;
        bracketSteps[2] = maxEV;
        return ERROR_NONE;
    }

    @Implementation
    protected long HDR_Init(int engineMode) {
        synchronized (ShadowHDR.class) {
            mHandle = sNextHandle++;
        }
        Arrays.fill(mBrackets, null);
        Log.d(TAG, "engine " + mHandle + " started in mode " + engineMode);
        return mHandle;
    }

    @Implementation
    protected void HDR_SetHDRParam(long hdrEngineHandle, int toneLength, int toneSaturation,
            int brightness) {
        Log.d(TAG, "engine " + hdrEngineHandle + " tone length " + toneLength + ", saturation "
                + toneSaturation + ", brightness " + brightness);
    }

    @Implementation
    protected int HDR_SetYUVImage(long hdrEngineHandle, int bracketIndex, HDRRawImage image) {
        if (hdrEngineHandle != mHandle || mHandle == 0 || image == null
                || bracketIndex < 0 || bracketIndex >= mBrackets.length) {
            return MERR_INVALID_PARAM;
        }
        mBrackets[bracketIndex] = image;
        return ERROR_NONE;
    }

    @Implementation
    protected int HDR_GetImageResult(long hdrEngineHandle, HDRRawImage result) {
        HDRRawImage normal = mBrackets[NORMAL_BRACKET];
        if (hdrEngineHandle != mHandle || mHandle == 0 || normal == null || result == null) {
            return MERR_INVALID_PARAM;
        }
        if (normal != result) {
            RawImages.copy(normal, result);
        }
        return ERROR_NONE;
    }

    @Implementation
    protected void HDR_Uninit(long hdrEngineHandle) {
        if (hdrEngineHandle == mHandle) {
            mHandle = 0;
            Arrays.fill(mBrackets, null);
        }
    }
}
