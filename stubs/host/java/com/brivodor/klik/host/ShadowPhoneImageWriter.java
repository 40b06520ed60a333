// Stands in for the phone's camera hardware under Robolectric: an ImageWriter feeding the input
// surface of a reprocessable capture session with PhoneFrames.
package com.brivodor.klik.host;

import android.media.Image;
import android.media.ImageWriter;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Writes to a session's input surface (a {@link PhoneFrame.SinkSurface}), taking its size and
 * format from it. A queued image, dequeued here or acquired from an ImageReader, goes to the
 * session and is closed, as on the phone.
 */
@Implements(ImageWriter.class)
public class ShadowPhoneImageWriter {
    @RealObject private ImageWriter mWriter;
    private PhoneFrame.SinkSurface mInput;

    @Implementation
    protected void initializeImageWriter(Surface surface, int maxImages,
            boolean useSurfaceImageFormatInfo, int imageFormat, int hardwareBufferFormat,
            int dataSpace, int width, int height, long usage) {
        mInput = (PhoneFrame.SinkSurface) surface;
        ReflectionHelpers.setField(mWriter, "mWidth", mInput.width);
        ReflectionHelpers.setField(mWriter, "mHeight", mInput.height);
        ReflectionHelpers.setField(mWriter, "mWriterFormat", mInput.format);
        ReflectionHelpers.setField(mWriter, "mHardwareBufferFormat", mInput.format);
        ReflectionHelpers.setField(mWriter, "mIsWriterValid", true);
    }

    @Implementation
    protected void nativeDequeueInputImage(long nativeContext, Image image) {
        ShadowPhoneWriterImage shadow = Shadow.extract(image);
        shadow.mFrame = PhoneFrame.blank(mInput.width, mInput.height, mInput.format);
    }

    @Implementation
    protected void queueInputImage(Image image) {
        Object shadow = Shadow.extract(image);
        PhoneFrame frame = shadow instanceof ShadowPhoneWriterImage
                ? ((ShadowPhoneWriterImage) shadow).mFrame
                : ((ShadowPhoneImageReader.ShadowPhoneImage) shadow).frame();
        mInput.consumer.offer(frame.at(image.getTimestamp()));
        image.close();
    }

    /** A dequeued input image over its PhoneFrame. */
    @Implements(className = "android.media.ImageWriter$WriterSurfaceImage")
    public static class ShadowPhoneWriterImage {
        @RealObject private Image mImage;
        private PhoneFrame mFrame;

        @Implementation
        protected Image.Plane[] nativeCreatePlanes(int numPlanes, int writerFormat) {
            return mFrame.planes(mImage,
                    "android.media.ImageWriter$WriterSurfaceImage$SurfacePlane");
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
        protected int nativeGetFormat(int dataSpace) {
            return mFrame.format;
        }
    }
}
