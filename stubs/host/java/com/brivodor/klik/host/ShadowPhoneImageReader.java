// Stands in for the phone's camera hardware under Robolectric: the buffer queue behind an
// ImageReader, filled by the camera stand-in with PhoneFrames.
package com.brivodor.klik.host;

import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;

/**
 * The reader's buffer queue: at most maxImages buffers are queued or acquired at once; a frame
 * arriving with none free is lost, as on the phone.
 */
@Implements(ImageReader.class)
public class ShadowPhoneImageReader {
    private static final int ACQUIRE_SUCCESS = 0;
    private static final int ACQUIRE_NO_BUFS = 1;
    private static final int ACQUIRE_MAX_IMAGES = 2;

    @RealObject private ImageReader mReader;
    private final ArrayDeque<PhoneFrame> mQueued = new ArrayDeque<>();
    private int mAcquired;

    @Implementation
    protected Surface nativeGetSurface() {
        return new PhoneFrame.SinkSurface(mReader.getWidth(), mReader.getHeight(),
                mReader.getImageFormat(), this::offer);
    }

    @Implementation
    protected synchronized int nativeImageSetup(Image image) {
        if (mAcquired >= mReader.getMaxImages()) {
            return ACQUIRE_MAX_IMAGES;
        }
        PhoneFrame frame = mQueued.poll();
        if (frame == null) {
            return ACQUIRE_NO_BUFS;
        }
        mAcquired++;
        ShadowPhoneImage shadow = Shadow.extract(image);
        shadow.mFrame = frame;
        ReflectionHelpers.setField(image, "mTimestamp", frame.timestamp);
        return ACQUIRE_SUCCESS;
    }

    @Implementation
    protected synchronized void nativeReleaseImage(Image image) {
        mAcquired--;
    }

    private boolean offer(PhoneFrame frame) {
        synchronized (this) {
            if (mQueued.size() + mAcquired >= mReader.getMaxImages()) {
                return false;
            }
            mQueued.add(frame);
        }
        // What the native side does for each queued buffer: the listener runs on its handler.
        ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(mReader)));
        return true;
    }

    /** An acquired image over its PhoneFrame. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowPhoneImage {
        @RealObject private Image mImage;
        private PhoneFrame mFrame;

        @Implementation
        protected Image.Plane[] nativeCreatePlanes(int numPlanes, int hardwareBufferFormat,
                long readerUsage) {
            return mFrame.planes(mImage, "android.media.ImageReader$SurfaceImage$SurfacePlane");
        }

        @Implementation
        protected int nativeGetWidth() {
            return mFrame.width;
        }

        @Implementation
        protected int nativeGetHeight() {
            return mFrame.height;
        }

        @Implementation
        protected int nativeGetFormat(int readerFormat) {
            return mFrame.format;
        }

        /** The frame of an acquired image, for an ImageWriter it is queued to. */
        PhoneFrame frame() {
            return mFrame;
        }
    }
}
