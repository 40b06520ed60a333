package com.brivodor.klik;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Objects;

/**
 * What the activity was launched for, read once from the launch intent.
 *
 * Launch types: 0 video camera, 1 normal camera, 2 video capture, 3 image capture, 4 secure still
 * camera, 5 secure image capture, 6 Neko OTA, 7 Neko, 8 secure Neko, 9 regular camera requested
 * from Neko. Everything the secure activity receives is secure (4, 5 or 8).
 */
public class LaunchConfig {
    /**
     * Action of the intent that leaves Neko for the regular camera (launch type 9).
     */
    static final String ACTION_REGULAR_CAMERA = "com.brivodor.klik.ACTION_REGULAR_CAMERA";

    private static final String NEKO_OTA_MANDATORY = "essential.intent.action.MANDATORY_INTENT_NEKO";
    private static final String NEKO_OTA_RETRY = "essential.intent.action.UPDATE_RETRY_NEKO";
    private static final String NEKO_OTA_RECOVERY = "essential.intent.action.RECOVERY_NEKO";

    private final int mLaunchType;
    /** The caller's EXTRA_OUTPUT, kept as one instance (VideoController compares it by identity). */
    @Nullable private final Uri mUri;

    private LaunchConfig(int launchType, @Nullable Uri uri) {
        mLaunchType = launchType;
        mUri = uri;
    }

    @NonNull
    public static LaunchConfig from(@NonNull Context context, @Nullable Intent intent) {
        String action = intent == null ? null : intent.getAction();
        int launchType = getLaunchType(context instanceof SecureActivity, action);
        Uri uri = null;
        if (intent != null && isCaptureType(launchType)) {
            uri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        }
        return new LaunchConfig(launchType, uri);
    }

    /**
     * The config of a Neko launch, secure when the context is the secure activity.
     */
    @NonNull
    public static LaunchConfig getNekoConfig(@NonNull Context context) {
        return new LaunchConfig(
                getLaunchType(context instanceof SecureActivity, MainActivity.NEKO_INTENT), null);
    }

    private static int getLaunchType(boolean secure, @Nullable String action) {
        if (MainActivity.NEKO_INTENT.equals(action)) {
            return secure ? 8 : 7;
        }
        if (MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(action)) {
            return 5;
        }
        if (secure || MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE.equals(action)) {
            return 4;
        }
        if (action == null) {
            return 1;
        }
        switch (action) {
            case MediaStore.INTENT_ACTION_VIDEO_CAMERA:
                return 0;
            case MediaStore.ACTION_VIDEO_CAPTURE:
                return 2;
            case MediaStore.ACTION_IMAGE_CAPTURE:
                return 3;
            case NEKO_OTA_MANDATORY:
            case NEKO_OTA_RETRY:
            case NEKO_OTA_RECOVERY:
                return 6;
            case ACTION_REGULAR_CAMERA:
                return 9;
            default:
                // MAIN, STILL_IMAGE_CAMERA, the app shortcuts and anything unknown.
                return 1;
        }
    }

    private static boolean isCaptureType(int launchType) {
        return launchType == 2 || launchType == 3 || launchType == 5;
    }

    public int getLaunchType() {
        return mLaunchType;
    }

    @Nullable
    public Uri getUri() {
        return mUri;
    }

    /** The caller waits for a result: video capture, image capture or secure image capture. */
    public boolean isCaptureIntent() {
        return isCaptureType(mLaunchType);
    }

    public boolean isStillOnlyIntent() {
        return mLaunchType == 3 || mLaunchType == 5;
    }

    public boolean isVideoOnlyIntent() {
        return mLaunchType == 2;
    }

    /** Runs over the lock screen, with the camera roll limited to this session's captures. */
    public boolean isSecureLaunchConfig() {
        return mLaunchType == 4 || mLaunchType == 5 || mLaunchType == 8;
    }

    public boolean isSecureNekoLaunchConfig() {
        return mLaunchType == 8;
    }

    public boolean isNekoLaunchConfig() {
        return mLaunchType == 7;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LaunchConfig)) {
            return false;
        }
        LaunchConfig other = (LaunchConfig) o;
        return mLaunchType == other.mLaunchType && Objects.equals(mUri, other.mUri);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mLaunchType, mUri);
    }

    @Override
    public String toString() {
        return "LaunchConfig{type=" + mLaunchType + ", uri=" + mUri + "}";
    }
}
