package com.brivodor.klik;

import android.hardware.camera2.CaptureRequest;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivodor.klik.camera.CaptureType;

/**
 * Tag carried on a CaptureRequest via getTag. Fields are public and mutable.
 */
public class CaptureRequestTag {

    // true if the current capture request is a fallback JPEG capture
    // false otherwise
    public boolean mIsFallbackJpeg;
    @CaptureType
    public int mCaptureType = CaptureType.NORMAL;
    public long mTimestamp;

    CaptureRequestTag() {/* package */}

    /**
     * Copies every field. A new field must be added here as well, or copies will lose it.
     */
    CaptureRequestTag(CaptureRequestTag original) {
        mTimestamp = original.mTimestamp;
        mIsFallbackJpeg = original.mIsFallbackJpeg;
        mCaptureType = original.mCaptureType;
    }

    /** Returns a copy of the tag of the specified request if copyable, otherwise a new unset tag */
    @NonNull
    public static CaptureRequestTag copyTagFrom(CaptureRequest original) {
        CaptureRequestTag originalTag = getFrom(original);
        return originalTag == null ? new CaptureRequestTag() : new CaptureRequestTag(originalTag);
    }

    /** Returns the tag of the specified request if the tag exists and is the correct type */
    @Nullable
    public static CaptureRequestTag getFrom(CaptureRequest request) {
        // A null request, a missing tag or a tag of another type all yield null.
        return request != null &&
                request.getTag() != null &&
                request.getTag() instanceof CaptureRequestTag ? (CaptureRequestTag) request.getTag() : null;
    }

    public static long getTaggedTimestamp(CaptureRequest request) {
        CaptureRequestTag tag = getFrom(request);
        // Returns -1 when the request is null or has no tag of this type.
        return tag == null ? -1 : tag.mTimestamp;
    }

}
