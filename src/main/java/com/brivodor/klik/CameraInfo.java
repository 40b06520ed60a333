/*
 * Maps each camera mode id to the camera id it opens and offers lookups on that table: the mode
 * for an id, a display name, the still mode paired with a video mode, and video and slow-mo tests.
 * Instances are fixed in a static array indexed by mode id, so equality compares mode ids only.
 */
package com.brivodor.klik;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CameraInfo {

    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {
    }

    public static final int MODE_INVALID = -1;
    public static final int MODE_STILL = 0;
    public static final int MODE_STILL_FRONT = 1;
    public static final int MODE_VIDEO = 2;
    public static final int MODE_VIDEO_FRONT = 3;
    public static final int MODE_MONO = 4;
    public static final int MODE_SLOWMO = 5;
    public static final int MODE_MONO_VIDEO = 6;
    public static final int MODE_PORTRAIT = 7;

    /**
     * Array order must match the mode constants because getMode indexes it directly; for example
     * getMode(4) returns the mono entry on camera "2". MODE_INVALID (-1) has no entry and would
     * throw ArrayIndexOutOfBoundsException.
     */
    private static CameraInfo[] sModes = {
            new CameraInfo(MODE_STILL, "0"),
            new CameraInfo(MODE_STILL_FRONT, "1"),
            new CameraInfo(MODE_VIDEO, "0"),
            new CameraInfo(MODE_VIDEO_FRONT, "1"),
            new CameraInfo(MODE_MONO, "2"),
            new CameraInfo(MODE_SLOWMO, "0"),
            new CameraInfo(MODE_MONO_VIDEO, "2"),
            new CameraInfo(MODE_PORTRAIT, "0"),
    };

    private static SparseIntArray VIDEO_TO_STILL_MODE_PAIRS = new SparseIntArray();

    static {
        VIDEO_TO_STILL_MODE_PAIRS.put(MODE_VIDEO, MODE_STILL);
        VIDEO_TO_STILL_MODE_PAIRS.put(MODE_VIDEO_FRONT, MODE_STILL_FRONT);
        VIDEO_TO_STILL_MODE_PAIRS.put(MODE_MONO_VIDEO, MODE_MONO);
    }

    public int modeId;
    public String cameraId;

    private CameraInfo(int mode, String cameraId) {
        this.modeId = mode;
        this.cameraId = cameraId;
    }

    public static CameraInfo getMode(int nextMode) {
        return sModes[nextMode];
    }

    @NonNull
    public static String getModeName(@Nullable CameraInfo mode) {
        if (mode == null) {
            return "Null";
        }
        switch(mode.modeId) {
            case MODE_STILL:
                return "Still";
            case MODE_STILL_FRONT:
                return "Selfie";
            case MODE_VIDEO:
                return "Video";
            case MODE_VIDEO_FRONT:
                return "VideoSelfie";
            case MODE_MONO:
                return "Mono";
            case MODE_SLOWMO:
                return "Slow-Mo";
            case MODE_MONO_VIDEO:
                return "MonoVideo";
            case MODE_PORTRAIT:
                return "Portrait";
            default:
                return "Null";
        }
    }

    /**
     * SparseIntArray.get returns 0 for unmapped keys, so a non-paired id such as MODE_SLOWMO
     * yields 0, which equals MODE_STILL.
     */
    public static int getStillModeIdForVideo(int currentModeId) {
        return VIDEO_TO_STILL_MODE_PAIRS.get(currentModeId);
    }

    /**
     * Equality rests on modeId alone; cameraId is ignored.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof CameraInfo && ((CameraInfo) o).modeId == modeId;
    }

    public boolean isSlowmoMode() {
        return modeId == MODE_SLOWMO;
    }

    public boolean isVideoMode() {
        // Slow-mo counts as video, so CameraModeFactory gives it a VideoController, while portrait
        // and mono stills do not.
        return modeId == MODE_VIDEO || modeId == MODE_VIDEO_FRONT || modeId == MODE_MONO_VIDEO || isSlowmoMode();
    }
}
