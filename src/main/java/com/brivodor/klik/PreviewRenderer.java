/*
 * Converts camera YUV frames to RGBA with RenderScript's YUV-to-RGB intrinsic and pushes each
 * result straight to a preview Surface. It also sets the TextureView transform that scales,
 * rotates and mirrors that output to fill the view. attach must run first to build the input and
 * output allocations; renderYuvImage then copies each frame into pooled NV21 bytes and renders it.
 * detach resets the transform and destroys the allocations. The allocation methods and
 * renderYuvBytes share one lock, so a frame never renders into allocations being replaced or
 * destroyed.
 */
package com.brivodor.klik;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.util.Log;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicBoolean;

public class PreviewRenderer {
    private static final String TAG = "KLIK>PreviewRenderer";

    private RenderScript mRenderScript;
    private ScriptIntrinsicYuvToRGB mYuvToRGBIntrinsic;
    private AtomicBoolean mIsPreviewRunning;
    private BitmapManager mBufferManager;

    private Allocation mInputNv21Allocation;
    private Allocation mOutputRgbAllocation;

    PreviewRenderer(Context context, BitmapManager bufferManager) {
        // Create Render Script objects
        mRenderScript = RenderScript.create(context);
        mYuvToRGBIntrinsic = ScriptIntrinsicYuvToRGB.create(mRenderScript, Element.U8_4(mRenderScript));
        mBufferManager = bufferManager;
        mIsPreviewRunning = new AtomicBoolean();
    }

    @AnyThread
    private synchronized void createAllocations(Surface previewSurface, int imageWidth, int imageHeight) {
        Type.Builder inputType = new Type.Builder(mRenderScript, Element.U8(mRenderScript));
        // One flat byte array sized for a full NV21 frame, luma plus half as many chroma bytes;
        // e.g. 1920 x 1080 gives 2,073,600 + 1,036,800 = 3,110,400 bytes.
        inputType.setX(imageWidth * imageHeight * 3/2);
        mInputNv21Allocation = Allocation.createTyped(mRenderScript, inputType.create(), Allocation.USAGE_SCRIPT);
        mYuvToRGBIntrinsic.setInput(mInputNv21Allocation);

        // Setup the output allocation
        Type.Builder outputType = new Type.Builder(mRenderScript, Element.RGBA_8888(mRenderScript));
        outputType.setX(imageWidth);
        outputType.setY(imageHeight);
        // USAGE_IO_OUTPUT lets this allocation be bound to the Surface below and published with
        // ioSend.
        mOutputRgbAllocation = Allocation.createTyped(mRenderScript, outputType.create(),
                Allocation.USAGE_IO_OUTPUT | Allocation.USAGE_SCRIPT);

        // Set the preview surface to be used
        mOutputRgbAllocation.setSurface(previewSurface);
    }

    @AnyThread
    private synchronized void destroyAllocations() {
        if (mOutputRgbAllocation != null) {
            mOutputRgbAllocation.destroy();
            mOutputRgbAllocation = null;
        }
        if (mInputNv21Allocation != null) {
            mInputNv21Allocation.destroy();
            mInputNv21Allocation = null;
        }
    }

    @WorkerThread
    private synchronized void renderYuvBytes(byte[] imageBytes) {
        // Frames that arrive before attach or after detach are dropped.
        if (mInputNv21Allocation == null || mOutputRgbAllocation == null) {
            return;
        }
        mInputNv21Allocation.copyFrom(imageBytes);
        mYuvToRGBIntrinsic.forEach(mOutputRgbAllocation);
        mOutputRgbAllocation.ioSend();
    }

    @UiThread
    public void attach(AutoFitTextureView tv, Surface previewSurface, int imageWidth,
            int imageHeight, int rotation, boolean front) {
        Log.d(TAG, "Attaching for preview image size " + imageWidth + "x" + imageHeight
                + " and rotation " + rotation);
        Matrix m = tv.getMatrix();
        m.reset();
        final RectF viewRect = new RectF(0, 0, tv.getWidth(), tv.getHeight());
        final RectF bufferRect = new RectF(0, 0, imageWidth, imageHeight);

        // Map to view center (for rotation) and then to buffer (for scaling);
        // buffer dimensions are rotated depending on camera orientation.
        bufferRect.offset(
                viewRect.centerX() - bufferRect.centerX(),
                viewRect.centerY() - bufferRect.centerY());

        // Maps the view onto a buffer-sized rectangle centred on the view. The scale below then
        // enlarges it to cover the view, using the larger ratio so the preview fills the view and
        // the overflow is cropped, with width and height swapped at 90 or 270 degrees. For a 1080
        // x 1920 view and a 1920 x 1080 buffer, the scale is max(1080/1080, 1920/1920) = 1 at
        // rotation 90, but max(1080/1920, 1920/1080) = 1.78 at rotation 0.
        m.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
        final boolean flipped = rotation % 180 != 0;
        final float scale = Math.max((float) tv.getWidth() / (flipped ? imageHeight : imageWidth),
                (float) tv.getHeight() / (flipped ? imageWidth : imageHeight));
        // Center the scaling on the view center
        m.postScale(scale, scale, viewRect.centerX(), viewRect.centerY());

        m.postRotate(rotation, viewRect.centerX(), viewRect.centerY());
        if (front) {
            // Front cameras are mirrored horizontally about the view centre, after rotation.
            m.postScale(-1, 1, viewRect.centerX(), viewRect.centerY());
        }

        tv.setTransform(m);
        createAllocations(previewSurface, imageWidth, imageHeight);
    }

    @UiThread
    public void detach(AutoFitTextureView tv) {
        Log.d(TAG, "Detaching PreviewRenderer");
        Matrix m = tv.getMatrix();
        m.reset();
        tv.setTransform(m);
        destroyAllocations();
        mIsPreviewRunning.set(false);
    }

    @WorkerThread
    public void renderYuvImage(@NonNull SelfClosingImage image) {
        final ImageBytes imageBuffer = Utils.yuvImageToNv21Copy(image, mBufferManager);
        final byte[] trimmedBuffer = imageBuffer.getTrimmedBuffer();
        renderYuvBytes(trimmedBuffer);
        // When getTrimmedBuffer hands back a different array from buffer, both arrays go back to
        // the pool.
        if (trimmedBuffer != imageBuffer.buffer) {
            mBufferManager.returnToPool(trimmedBuffer);
        }
        mBufferManager.returnToPool(imageBuffer.buffer);
    }
}
