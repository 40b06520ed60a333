// Stands in for the phone's camera hardware under Robolectric: the image buffers the sensor,
// the ISP and the GPU hand to their consumers (ImageReader, ImageWriter, RenderScript, the
// display compositor). Plain frames only, no image algorithm.
package com.brivodor.klik.host;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.view.Surface;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * One image buffer: a JPEG, or YUV_420_888 laid out as NV21 (the Y plane, then V and U
 * interleaved), as the phone's ISP writes it.
 */
final class PhoneFrame {
    final int width;
    final int height;
    final int format;
    final byte[] data;
    final long timestamp;

    private PhoneFrame(int width, int height, int format, byte[] data, long timestamp) {
        this.width = width;
        this.height = height;
        this.format = format;
        this.data = data;
        this.timestamp = timestamp;
    }

    /** A frame of the scene: a vertical grey gradient, or a grey JPEG. */
    static PhoneFrame capture(int width, int height, int format, long timestamp) {
        if (format == ImageFormat.JPEG) {
            return new PhoneFrame(width, height, format, GrayJpeg.encode(width, height), timestamp);
        }
        byte[] yuv = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            Arrays.fill(yuv, y * width, (y + 1) * width, (byte) (16 + 219 * y / height));
        }
        Arrays.fill(yuv, width * height, yuv.length, (byte) 128);
        return new PhoneFrame(width, height, format, yuv, timestamp);
    }

    /** An empty YUV buffer, as an ImageWriter dequeues it. */
    static PhoneFrame blank(int width, int height, int format) {
        return new PhoneFrame(width, height, format, new byte[width * height * 3 / 2], 0);
    }

    /** This frame's buffer under a new timestamp. */
    PhoneFrame at(long newTimestamp) {
        return new PhoneFrame(width, height, format, data, newTimestamp);
    }

    /**
     * The output of a request for a consumer of the given size and format: a copy of this input
     * frame when it fits (reprocessing), otherwise a captured frame.
     */
    PhoneFrame reprocess(int outWidth, int outHeight, int outFormat) {
        if (outWidth == width && outHeight == height && outFormat == format) {
            return new PhoneFrame(width, height, format, data.clone(), timestamp);
        }
        return capture(outWidth, outHeight, outFormat, timestamp);
    }

    /**
     * The planes of an Image over this buffer, built as the image class's own SurfacePlane:
     * one plane for a JPEG; Y, U and V for YUV, where U and V share the interleaved chroma with
     * a pixel stride of 2.
     */
    Image.Plane[] planes(Image image, String planeClassName) {
        Class<?> planeClass = ReflectionHelpers.loadClass(image.getClass().getClassLoader(),
                planeClassName);
        int ySize = width * height;
        ByteBuffer[] buffers;
        int[] strides;
        if (format == ImageFormat.JPEG) {
            buffers = new ByteBuffer[] {ByteBuffer.wrap(data)};
            strides = new int[] {0, 0};
        } else {
            buffers = new ByteBuffer[] {
                    ByteBuffer.wrap(data, 0, ySize).slice(),
                    ByteBuffer.wrap(data, ySize + 1, ySize / 2 - 1).slice(),
                    ByteBuffer.wrap(data, ySize, ySize / 2 - 1).slice()};
            strides = new int[] {width, 1, width, 2, width, 2};
        }
        Image.Plane[] planes = (Image.Plane[]) Array.newInstance(planeClass, buffers.length);
        for (int i = 0; i < buffers.length; i++) {
            planes[i] = (Image.Plane) ReflectionHelpers.callConstructor(planeClass,
                    ClassParameter.from(image.getClass(), image),
                    ClassParameter.from(int.class, strides[2 * i]),
                    ClassParameter.from(int.class, strides[2 * i + 1]),
                    ClassParameter.from(ByteBuffer.class, buffers[i]));
        }
        return planes;
    }

    /**
     * Hands a buffer to whatever consumes the surface: a {@link SinkSurface} gets a frame of its
     * size and format (from the reprocess input when there is one), a SurfaceTexture (a
     * TextureView, a recorder) is told that a frame arrived. Other and released surfaces drop it.
     *
     * @return false when the consumer had no free buffer, so the frame was lost
     */
    static boolean deliver(Surface target, long timestamp, PhoneFrame input) {
        if (!target.isValid()) {
            return true;
        }
        if (target instanceof SinkSurface) {
            SinkSurface sink = (SinkSurface) target;
            PhoneFrame frame = input != null
                    ? input.reprocess(sink.width, sink.height, sink.format)
                    : capture(sink.width, sink.height, sink.format, timestamp);
            return sink.consumer.offer(frame);
        }
        Object shadow = Shadow.extract(target);
        if (shadow instanceof ShadowSurface) {
            SurfaceTexture texture = ((ShadowSurface) shadow).getSurfaceTexture();
            if (texture != null) {
                // What the native BufferQueue does when a frame is queued to a SurfaceTexture.
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
            }
        }
        return true;
    }

    /** A consumer of frames. */
    interface Consumer {
        /** @return false when it has no free buffer for the frame */
        boolean offer(PhoneFrame frame);
    }

    /**
     * A Surface whose buffers go to a consumer of the stand-in: an ImageReader, a RenderScript
     * IO_INPUT allocation or a reprocessable session's input.
     */
    static final class SinkSurface extends Surface {
        final int width;
        final int height;
        final int format;
        final Consumer consumer;

        SinkSurface(int width, int height, int format, Consumer consumer) {
            this.width = width;
            this.height = height;
            this.format = format;
            this.consumer = consumer;
        }
    }
}
