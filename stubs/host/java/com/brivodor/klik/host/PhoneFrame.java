// Stands in for the phone's camera hardware under Robolectric: the image buffers the sensor,
// the ISP and the GPU hand to their consumers (ImageReader, ImageWriter, RenderScript, the
// display compositor). Plain frames only, no image algorithm.
package com.brivodor.klik.host;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.location.Location;
import android.media.ExifInterface;
import android.media.Image;
import android.view.Surface;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.file.Files;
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

    /**
     * A frame of the scene: a vertical grey gradient, or when backlit a white window over a black
     * subject; or a grey JPEG.
     */
    static PhoneFrame capture(int width, int height, int format, long timestamp) {
        if (format == ImageFormat.JPEG) {
            return new PhoneFrame(width, height, format, GrayJpeg.encode(width, height), timestamp);
        }
        byte[] yuv = new byte[width * height * 3 / 2];
        boolean backlit = PhoneScene.isBacklit();
        for (int y = 0; y < height; y++) {
            int luma = !backlit ? 16 + 219 * y / height : y < height / 2 ? 235 : 16;
            Arrays.fill(yuv, y * width, (y + 1) * width, (byte) luma);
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
     * frame when it fits, or this YUV frame encoded when the consumer takes a JPEG of its size
     * (reprocessing), otherwise a captured frame.
     */
    PhoneFrame reprocess(int outWidth, int outHeight, int outFormat) {
        if (outWidth == width && outHeight == height && outFormat == format) {
            return new PhoneFrame(width, height, format, data.clone(), timestamp);
        }
        if (outWidth == width && outHeight == height && outFormat == ImageFormat.JPEG) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            new YuvImage(data, ImageFormat.NV21, width, height, null)
                    .compressToJpeg(new Rect(0, 0, width, height), 95, jpeg);
            return new PhoneFrame(width, height, outFormat, jpeg.toByteArray(), timestamp);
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

    /** Hands a buffer that comes from no capture request to whatever consumes the surface. */
    static boolean deliver(Surface target, long timestamp, PhoneFrame input) {
        return deliver(target, timestamp, input, null);
    }

    /**
     * Hands a buffer to whatever consumes the surface: a {@link SinkSurface} gets a frame of its
     * size and format (from the reprocess input when there is one), a SurfaceTexture (a
     * TextureView, a recorder) is told that a frame arrived. Other and released surfaces drop it.
     *
     * @param result the capture's settings and 3A results, which a JPEG carries as EXIF; null
     *               when the buffer does not come from a capture request
     * @return false when the consumer had no free buffer, so the frame was lost
     */
    static boolean deliver(Surface target, long timestamp, PhoneFrame input,
            CameraMetadataNative result) {
        if (!target.isValid()) {
            return true;
        }
        if (target instanceof SinkSurface) {
            SinkSurface sink = (SinkSurface) target;
            PhoneFrame frame = input != null
                    ? input.reprocess(sink.width, sink.height, sink.format)
                    : capture(sink.width, sink.height, sink.format, timestamp);
            if (frame.format == ImageFormat.JPEG && result != null) {
                frame = new PhoneFrame(frame.width, frame.height, frame.format,
                        withExif(frame.data, result), frame.timestamp);
            }
            return sink.consumer.offer(frame);
        }
        queueToTexture(target);
        return true;
    }

    /**
     * What the native BufferQueue does when a frame is queued to a Surface made on a
     * SurfaceTexture: the texture hears that a frame is available. Other surfaces are left alone.
     */
    static void queueToTexture(Surface target) {
        Object shadow = Shadow.extract(target);
        if (shadow instanceof ShadowSurface) {
            SurfaceTexture texture = ((ShadowSurface) shadow).getSurfaceTexture();
            if (texture != null) {
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
            }
        }
    }

    /**
     * The EXIF the ISP's JPEG encoder writes from the request and its result: the orientation
     * asked for by JPEG_ORIENTATION, the ISO, whether the flash fired, and the JPEG_GPS_LOCATION.
     */
    private static byte[] withExif(byte[] jpeg, CameraMetadataNative result) {
        Integer orientation = result.get(CaptureResult.JPEG_ORIENTATION);
        Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
        Integer flashState = result.get(CaptureResult.FLASH_STATE);
        Location location = result.get(CaptureResult.JPEG_GPS_LOCATION);
        File file = null;
        try {
            file = File.createTempFile("phone-jpeg", ".jpg");
            Files.write(file.toPath(), jpeg);
            ExifInterface exif = new ExifInterface(file.getPath());
            int degrees = orientation != null ? orientation : 0;
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(
                    degrees == 90 ? ExifInterface.ORIENTATION_ROTATE_90
                            : degrees == 180 ? ExifInterface.ORIENTATION_ROTATE_180
                            : degrees == 270 ? ExifInterface.ORIENTATION_ROTATE_270
                            : ExifInterface.ORIENTATION_NORMAL));
            if (iso != null) {
                exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, String.valueOf(iso));
            }
            boolean fired = flashState != null && flashState == CaptureResult.FLASH_STATE_FIRED;
            exif.setAttribute(ExifInterface.TAG_FLASH, fired ? "1" : "0");
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, degreesMinutesSeconds(latitude));
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude < 0 ? "S" : "N");
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE,
                        degreesMinutesSeconds(longitude));
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude < 0 ? "W" : "E");
            }
            exif.saveAttributes();
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    /** An EXIF GPS coordinate: whole degrees and minutes, seconds to a thousandth. */
    private static String degreesMinutesSeconds(double coordinate) {
        long milliSeconds = Math.round(Math.abs(coordinate) * 3_600_000);
        return milliSeconds / 3_600_000 + "/1," + milliSeconds / 60_000 % 60 + "/1,"
                + milliSeconds % 60_000 + "/1000";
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
