package com.brivodor.klik;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Static helpers shared by the camera, the camera roll and the 360 modes.
 */
public final class Utils {
    private static final String TAG = "KLIK>" + Utils.class.getSimpleName();
    /**
     * Largest difference of width/height ratios still taken as the same aspect. 4:3 and a
     * 4208x3120 sensor size match; 4:3 and 16:9 do not.
     */
    private static final float ASPECT_RATIO_TOLERANCE = 0.05f;
    /** Same quality as the camera's own stills (CameraController). */
    private static final int JPEG_QUALITY = 95;
    /** Flags while a full-screen mode shows: drawn under hidden bars that come back on a swipe. */
    private static final int PUSH_UNDER_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private Utils() {
    }

    /**
     * When max is below min (an empty list gives max -1), min wins.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }

    public static float normalizeAngle360(float angle) {
        float result = angle % 360f;
        return result < 0 ? result + 360f : result;
    }

    /**
     * The same angle in (-180, 180], i.e. the shortest turn.
     */
    public static float normalizeAngle180(float angle) {
        float result = normalizeAngle360(angle);
        return result > 180f ? result - 360f : result;
    }

    /**
     * The value after current in values, wrapping to the first. A current value not in the list
     * also gives the first.
     */
    public static int getNextValue(@NonNull int[] values, int current) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == current) {
                return values[(i + 1) % values.length];
            }
        }
        return values[0];
    }

    /**
     * Compares w/h with w2/h2 as given, without swapping: 3x4 is not similar to 4x3.
     */
    public static boolean similarAspectRatio(int w, int h, int w2, int h2) {
        if (h == 0 || h2 == 0) {
            return false;
        }
        return Math.abs((float) w / h - (float) w2 / h2) <= ASPECT_RATIO_TOLERANCE;
    }

    /**
     * Picks the preview size with the aspect of the capture size whose longer side is at most
     * maxDim and whose shorter side is closest to the view width. Without such a size any aspect
     * is taken, and failing that the first choice.
     */
    @NonNull
    public static Size chooseOptimalSize(@NonNull Size[] choices, int maxDim, int viewWidth,
            @NonNull Size aspectRatio) {
        Size best = chooseClosestSize(choices, maxDim, viewWidth, aspectRatio);
        if (best == null) {
            Log.w(TAG, "No preview size with the aspect of " + aspectRatio);
            best = chooseClosestSize(choices, maxDim, viewWidth, null);
        }
        return best != null ? best : choices[0];
    }

    @Nullable
    private static Size chooseClosestSize(Size[] choices, int maxDim, int viewWidth,
            @Nullable Size aspectRatio) {
        Size best = null;
        for (Size option : choices) {
            int w = option.getWidth();
            int h = option.getHeight();
            if (Math.max(w, h) > maxDim || aspectRatio != null
                    && !similarAspectRatio(w, h, aspectRatio.getWidth(), aspectRatio.getHeight())) {
                continue;
            }
            if (best == null || Math.abs(Math.min(w, h) - viewWidth)
                    < Math.abs(Math.min(best.getWidth(), best.getHeight()) - viewWidth)) {
                best = option;
            }
        }
        return best;
    }

    /**
     * Sensor sensitivity times the post-RAW boost (100 = none) when the result reports one; 0
     * without a sensitivity.
     */
    public static int getEffectiveIso(@NonNull CaptureResult result) {
        Integer sensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
        if (sensitivity == null) {
            return 0;
        }
        Integer boost = result.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
        return boost == null ? sensitivity : sensitivity * boost / 100;
    }

    /**
     * The exposure value at ISO 100, log2(N²/t) − log2(ISO/100). A longer or more sensitive
     * exposure gives a lower value. A missing aperture counts as f/1; without an exposure time
     * the value is NaN.
     */
    public static double getExposureValue(@NonNull CaptureResult result) {
        Float aperture = result.get(CaptureResult.LENS_APERTURE);
        double n = aperture == null ? 1.0 : aperture;
        Long exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        if (exposureTime == null) {
            return Double.NaN;
        }
        double seconds = exposureTime / 1e9;
        return log2(n * n / seconds) - log2(getEffectiveIso(result) / 100.0);
    }

    /**
     * The frame's exposure relative to the normal frame's EV, in compensation steps of aeStep
     * EV: positive when the frame got more light.
     */
    public static int getRealExposureCompensation(@NonNull CaptureResult result, double normalEv,
            double aeStep) {
        return (int) Math.round((normalEv - getExposureValue(result)) / aeStep);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    /**
     * Intersection over union: 1 for equal rects, 0 for disjoint ones.
     */
    public static double getRectOverlap(@NonNull Rect a, @NonNull Rect b) {
        Rect intersection = new Rect();
        if (!intersection.setIntersect(a, b)) {
            return 0;
        }
        double intersectionArea = (double) intersection.width() * intersection.height();
        double unionArea = (double) a.width() * a.height() + (double) b.width() * b.height()
                - intersectionArea;
        return unionArea > 0 ? intersectionArea / unionArea : 0;
    }

    /**
     * Copies a YUV_420_888 image into a pooled buffer as NV21: the Y rows, then interleaved V and
     * U samples. Row strides and chroma pixel strides of 1 (planar) or 2 (semi-planar) are
     * handled. The caller returns the buffer to the pool.
     */
    @NonNull
    public static ImageBytes yuvImageToNv21Copy(@NonNull SelfClosingImage image,
            @NonNull BitmapManager bufferManager) {
        int width = image.getWidth();
        int height = image.getHeight();
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int size = width * height + 2 * chromaWidth * chromaHeight;
        byte[] nv21 = bufferManager.getBufferFromPool(size);

        Image.Plane[] planes = image.getPlanes();
        ByteBuffer y = planes[0].getBuffer();
        int yRowStride = planes[0].getRowStride();
        if (yRowStride == width) {
            y.position(0);
            y.get(nv21, 0, width * height);
        } else {
            for (int row = 0; row < height; row++) {
                y.position(row * yRowStride);
                y.get(nv21, row * width, width);
            }
        }

        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        int uRowStride = planes[1].getRowStride();
        int vRowStride = planes[2].getRowStride();
        int uPixelStride = planes[1].getPixelStride();
        int vPixelStride = planes[2].getPixelStride();
        // One chroma row of each plane; the last row of a plane may end right after its last
        // sample, so only that much is read.
        byte[] uRow = new byte[(chromaWidth - 1) * uPixelStride + 1];
        byte[] vRow = new byte[(chromaWidth - 1) * vPixelStride + 1];
        int out = width * height;
        for (int row = 0; row < chromaHeight; row++) {
            u.position(row * uRowStride);
            u.get(uRow);
            v.position(row * vRowStride);
            v.get(vRow);
            for (int col = 0; col < chromaWidth; col++) {
                nv21[out++] = vRow[col * vPixelStride];
                nv21[out++] = uRow[col * uPixelStride];
            }
        }
        return new ImageBytes(nv21, size, width, height, ImageFormat.NV21);
    }

    /**
     * Compresses NV21 bytes to a JPEG in a pooled buffer. The NV21 buffer stays with the caller.
     */
    @NonNull
    public static ImageBytes nv21toJpegBytes(@NonNull ImageBytes nv21,
            @NonNull BitmapManager bufferManager) {
        YuvImage yuvImage = new YuvImage(nv21.buffer, ImageFormat.NV21, nv21.imageWidth,
                nv21.imageHeight, null);
        PoolOutputStream out = new PoolOutputStream(bufferManager, nv21.byteCount / 2);
        yuvImage.compressToJpeg(new Rect(0, 0, nv21.imageWidth, nv21.imageHeight), JPEG_QUALITY,
                out);
        return new ImageBytes(out.mBuffer, out.mCount, nv21.imageWidth, nv21.imageHeight,
                ImageFormat.JPEG);
    }

    /**
     * Writes into a pooled buffer, trading it for a larger pooled one when it fills up.
     */
    private static final class PoolOutputStream extends OutputStream {
        private final BitmapManager mBufferManager;
        private byte[] mBuffer;
        private int mCount;

        PoolOutputStream(BitmapManager bufferManager, int initialSize) {
            mBufferManager = bufferManager;
            mBuffer = bufferManager.getBufferFromPool(initialSize);
        }

        @Override
        public void write(int b) {
            ensureCapacity(mCount + 1);
            mBuffer[mCount++] = (byte) b;
        }

        @Override
        public void write(@NonNull byte[] b, int off, int len) {
            ensureCapacity(mCount + len);
            System.arraycopy(b, off, mBuffer, mCount, len);
            mCount += len;
        }

        private void ensureCapacity(int size) {
            if (size > mBuffer.length) {
                byte[] larger = mBufferManager.getBufferFromPool(Math.max(size, mBuffer.length * 2));
                System.arraycopy(mBuffer, 0, larger, 0, mCount);
                mBufferManager.returnToPool(mBuffer);
                mBuffer = larger;
            }
        }
    }

    /**
     * Decodes the first len bytes of a JPEG, downsampled by the largest power of two that keeps
     * it at least width x height. Null if the data cannot be decoded.
     */
    @Nullable
    public static Bitmap decodeThumbnail(@NonNull byte[] jpeg, int len, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, len, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width
                && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(jpeg, 0, len, options);
    }

    /**
     * Returns the bitmap turned clockwise by degrees. A new bitmap replaces the source, which is
     * recycled.
     */
    @NonNull
    public static Bitmap rotateBitmap(@NonNull Bitmap bitmap, int degrees) {
        if (degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * Keeps the screen on while lit is true. Safe to call from any thread.
     */
    public static void setScreenAlwaysOn(@NonNull final Activity activity, final boolean lit) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (lit) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    /**
     * With fadeAllowed the content goes under the system bars, which hide and only come back for
     * a while on a swipe (immersive). Without it the bars show and the content sits inside them.
     */
    public static void pushUnder(@NonNull Activity activity, boolean fadeAllowed) {
        activity.getWindow().getDecorView().setSystemUiVisibility(fadeAllowed ? PUSH_UNDER_FLAGS : 0);
    }

    /**
     * Display cutouts are supported by the platform from API 28.
     */
    public static boolean hasNativeNotchSupport() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * The height of the status bar, which covers the camera notch.
     */
    public static int getCameraNotchSize(@NonNull Resources resources) {
        return getSystemDimension(resources, "status_bar_height");
    }

    /**
     * Padding that keeps content clear of the notch and the navigation bar at the given display
     * rotation. In portrait the notch is at the top and the bar at the bottom; turned to 90 the
     * notch is on the left and the bar on the right, and the other way round at 270.
     */
    @NonNull
    public static Rect getInsetPadding(@NonNull Resources resources, int rotation) {
        int notch = getCameraNotchSize(resources);
        int navigationHeight = getSystemDimension(resources, "navigation_bar_height");
        int navigationWidth = getSystemDimension(resources, "navigation_bar_width");
        switch (rotation) {
            case Surface.ROTATION_90:
                return new Rect(notch, 0, navigationWidth, 0);
            case Surface.ROTATION_180:
                return new Rect(0, navigationHeight, 0, notch);
            case Surface.ROTATION_270:
                return new Rect(navigationWidth, 0, notch, 0);
            default:
                return new Rect(0, notch, 0, navigationHeight);
        }
    }

    private static int getSystemDimension(Resources resources, String name) {
        int id = resources.getIdentifier(name, "dimen", "android");
        return id == 0 ? 0 : resources.getDimensionPixelSize(id);
    }

    /**
     * Whole seconds as m:ss, or h:mm:ss from an hour on, with the context's locale digits.
     */
    @NonNull
    public static String getFormattedDuration(@NonNull Context context, long millis) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        seconds %= 60;
        return hours > 0
                ? String.format(locale, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(locale, "%d:%02d", minutes, seconds);
    }

    /**
     * Shows the captured file or bitmap shrinking into the container (see
     * ScreenshotAnimationRunnable); childIndex -1 puts it just below the top child. Safe to call
     * from any thread.
     */
    public static void animateScreenCapture(@NonNull Activity activity, @NonNull ViewGroup container,
            int displayRotation, @Nullable File file, @Nullable Bitmap bitmap, int childIndex) {
        activity.runOnUiThread(new ScreenshotAnimationRunnable(file, bitmap, activity, childIndex,
                container, displayRotation));
    }

    /**
     * Leaves Neko for the regular camera: the activity relaunches itself for launch type 9 (the
     * secure activity makes it a secure camera). False if it could not be started.
     */
    public static boolean launchRegularCamera(@NonNull Activity activity) {
        return startActivity(activity, LaunchConfig.ACTION_REGULAR_CAMERA);
    }

    /**
     * Relaunches the activity's own class with the action.
     */
    public static void startActivityWithAction(@NonNull Activity activity, @NonNull String action) {
        startActivity(activity, action);
    }

    private static boolean startActivity(Activity activity, String action) {
        Intent intent = new Intent(activity, activity.getClass()).setAction(action);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Cannot start " + action, e);
            return false;
        }
    }
}
