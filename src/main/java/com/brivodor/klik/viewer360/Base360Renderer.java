/*
 * Renders 360-degree imagery with OpenGL ES 2.0 and switches it between a default viewing
 * perspective and a tiny-planet perspective by writing zoom, latitude and longitude into shader
 * uniforms on every frame. Subclasses supply the shader program, textures and attribute handles
 * through the protected fields, and the onDrawFrameBefore and onDrawFrameAfter hooks wrap the
 * matrix and uniform setup in drawFrame. Gesture methods change mCurrentPerspective directly.
 * togglePerspective and resetView instead compute per-tick steps and post runnables on the
 * activity's background handler, which move the perspective over about 500 ms and then fire the
 * rotate and transition callbacks. A screenshot request is a volatile flag that onDrawFrame
 * consumes: it reads the pixels into an int array and hands JPEG encoding to a background
 * runnable. While the shared recorder is recording, each frame is drawn a second time into the
 * recorder's surface, between saving and restoring the EGL state.
 */
package com.brivodor.klik.viewer360;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.brivodor.klik.CameraUiBase;
import com.brivodor.klik.ImageSaver;
import com.brivodor.klik.MainActivity;
import com.brivodor.klik.R;
import com.brivodor.klik.Ui;
import com.brivodor.klik.mediaprovider.MediaItem;
import com.brivodor.klik.neko.NekoManager;
import com.brivodor.klik.recorder.GlSurfaceRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public abstract class Base360Renderer implements GLSurfaceView.Renderer {
    private static final String TAG = "KLIK>Base360Renderer";

    /**
     * Limits applied by adjustPlanetScale. ZOOM_STEP_SIZE is a threshold: a step must be strictly
     * larger in magnitude to be applied.
     */
    private static final float ZOOM_FLOOR = 0.05f;
    private static final float ZOOM_CEIL = 8f;
    private static final float ZOOM_STEP_SIZE = 0.005f;

    protected static final int COORDS_PER_VERTEX = 2;
    /**
     * Two floats of four bytes each, so consecutive vertices are 8 bytes apart.
     */
    protected static final int vertexStride = COORDS_PER_VERTEX * 4; // 4 bytes per vertex

    /**
     * Full-screen quad in clip coordinates with corners top-left, bottom-left, bottom-right,
     * top-right. drawOrder splits it into the triangles 0-1-2 and 0-2-3.
     */
    private static final float squareVertices[] = {
            -1, 1,
            -1, -1,
            1, -1,
            1, 1
    };

    /**
     * One texture coordinate pair per quad corner, matched to squareVertices by index.
     */
    private static final float textureVertices[] = {
            0, 0,
            1, 0,
            1, 1,
            0, 1
    };

    /**
     * Mutable view state that gestures and transition runnables change in place.
     */
    public class Perspective {
        public float zoom;
        public float lat;
        public float lon;

        public Perspective(float zoom, float lat, float lon) {
            this.zoom = zoom;
            this.lat = lat;
            this.lon = lon;
        }
    }

    protected MainActivity mMainActivity;
    public OnRotateListener mOnRotateListener;
    public OnSnapshotListener mOnSnapshotListener;
    private Ui mUi;
    private CameraUiBase.TransitionAnimationCallback mTransitionAnimationCallback;

    /**
     * Countdowns in milliseconds that fall by 5 per tick and are reset to 500 when a transition
     * ends, so each transition runs 100 ticks.
     */
    private int mTransitionZoomTime = 500; // in milliseconds
    private int mTransitionTime = 500; // in milliseconds

    /**
     * Presets that togglePerspective and the transition end steps read. lat and lon are angles in
     * radians, as the 2π wrapping in the step code shows.
     */
    protected Perspective mDefault = new Perspective(0.8f, (float) Math.PI, 0);
    protected Perspective mTinyPlanet = new Perspective(0.08f, 5.105088f, (float) Math.PI);
    /**
     * A separate instance, so gestures that change the current view never alter mDefault.
     */
    protected Perspective mCurrentPerspective = new Perspective(mDefault.zoom, mDefault.lat, mDefault.lon);

    protected final Object mListenerLock = new Object();

    /**
     * Set by captureScreenShot on any thread and cleared on the GL thread once the pixels are
     * read.
     */
    protected volatile boolean mCaptureScreenShot = false;
    /**
     * Lat-phase countdown for togglePerspective. mTransitionViaResetRunnable also resets it to
     * 500.
     */
    protected int mTransitionLatTime = 500; //in milliseconds
    /**
     * Per-tick increments. togglePerspective and resetView first store full deltas here, and
     * normalizeStepSizesForShortestRotation turns them into one-hundredth steps.
     */
    protected float mLatStepSize;
    private float mZoomStepSize;
    private float mLonStepSize;

    /**
     * When true, adjustPlanetScale ignores every step.
     */
    private boolean mLockZoom = false;

    protected FloatBuffer vertexBuffer;
    protected ShortBuffer drawListBuffer;
    protected FloatBuffer textureVerticesBuffer;

    protected int mWidth;
    protected int mHeight;
    protected int mViewportWidth;
    protected int mViewportHeight;
    protected int mViewportXoff;
    protected int mViewportYoff;

    /**
     * This class only writes the MVP, planet-scale, latitude and longitude uniforms and calls
     * glUseProgram. The other handles and textures are for subclasses.
     */
    protected int mProgramHandle;
    protected int mMVPMatrixHandle;
    protected int mPositionHandle;

    protected int mPlanetScaleHandle;
    protected int mShiftLatitudeUniformHandle;

    protected int mShiftLongitudeHandle;
    protected int mTextureCoordinateHandle;

    protected int mTextureId;
    protected int mYTextureId;
    protected int mYTextureUniformHandle;
    protected int mUVTextureId;
    protected int mUVTextureUniformHandle;
    protected volatile ByteBuffer mYBuffer;
    protected volatile ByteBuffer mUVBuffer;

    protected short drawOrder[] = {0, 1, 2, 0, 2, 3};
    /**
     * Filled by subclasses; drawFrame only reads the view and projection matrices.
     */
    protected float[] mViewMatrix = new float[16];
    protected float[] mProjectionMatrix = new float[16];

    /**
     * Scratch matrices reused on every frame, so drawFrame allocates nothing.
     */
    private float[] mModelMatrix = new float[16];
    private float[] mMVPMatrix = new float[16];
    private float[] mRotationMatrix = new float[16];
    private float[] mScaleMatrix = new float[16];
    private float[] mTemporaryMatrix = new float[16];

    // variables for getting pixels
    private int[] mBitmapBuffer;
    /**
     * mBitmapBuffer receives the raw glReadPixels output, and mBitmapSource holds the flipped,
     * channel-swapped pixels that the save runnable encodes. Each array holds 1312 × 2560 ints,
     * enough for either orientation.
     */
    private int[] mBitmapSource;

    protected FrameRenderedListener mListener = null;

    /**
     * Records the projection matrix and the current EGL display, surfaces and context before the
     * recorder's surface is made current. restoreRenderState uses exactly these values, so the two
     * calls go in pairs.
     */
    protected void saveRenderState() {
        System.arraycopy(mProjectionMatrix, 0, mSavedMatrix, 0, mProjectionMatrix.length);
        mSavedEglDisplay = EGL14.eglGetCurrentDisplay();
        mSavedEglDrawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        mSavedEglReadSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        mSavedEglContext = EGL14.eglGetCurrentContext();
    }

    protected void restoreRenderState() {
        // Switches EGL back to the saved on-screen surfaces and throws if that fails, then copies
        // the saved projection matrix back.
        if (!EGL14.eglMakeCurrent(mSavedEglDisplay, mSavedEglDrawSurface, mSavedEglReadSurface, mSavedEglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
        System.arraycopy(mSavedMatrix, 0, mProjectionMatrix, 0, mProjectionMatrix.length);
    }

    /**
     * Opened and closed only inside mSaveSnapshotRunnable.
     */
    private FileOutputStream mFos = null;

    // Saves the projection matrix so it can be restored subsequently.
    protected final float[] mSavedMatrix = new float[16];

    protected EGLDisplay mSavedEglDisplay;
    protected EGLSurface mSavedEglDrawSurface;
    protected EGLSurface mSavedEglReadSurface;
    protected EGLContext mSavedEglContext;

    /**
     * Runs through runInBackground, encodes mBitmapSource as a quality-100 JPEG, reports the file
     * to the listener, then broadcasts a media-scanner request for it. The rotation test repeats
     * the one in onDrawFrame, so both must pick the same width and height or the rows are read
     * with the wrong stride.
     */
    private Runnable mSaveSnapshotRunnable = new Runnable() {
        @Override
        public void run() {
            int pixelsWidth;
            int pixelsHeight;
            int offset;

            // Rotations 1 and 3 select the wide layout and all others the tall one. A null mUi
            // falls back to tall.
            if (mUi != null && (mUi.getDisplayRotation() == 1 || mUi.getDisplayRotation() == 3)) {
                pixelsWidth = 2560;
                pixelsHeight = 1312;
                offset = 2560;
            } else {
                pixelsWidth = 1312;
                pixelsHeight = 2560;
                offset = 1312;
            }

            try {
                // The file name comes from ImageSaver with the prefix TP. Any IOException while
                // opening, writing or closing the file goes to snapshotError.
                File file = new File("/mnt/sdcard/DCIM/Camera", ImageSaver.generateImageFilename("TP", ""));
                mFos = new FileOutputStream(file);

                // offset is the row stride of the pixel array
                Bitmap bmp = Bitmap.createBitmap(mBitmapSource, 0, offset, pixelsWidth, pixelsHeight, Bitmap.Config.ARGB_8888);
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, mFos);
                mFos.close();
                if (mOnSnapshotListener != null) {
                    mOnSnapshotListener.snapshotSuccessful(file, null);
                }

                mMainActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            } catch (IOException e) {
                Log.e(TAG, e.toString());
                if (mOnSnapshotListener != null) {
                    mOnSnapshotListener.snapshotError();
                }
            }
        }
    };

    /**
     * Second phase of togglePerspective, posted 500 ms after the zoom phase starts. Every 5 ms it
     * adds the lat and lon steps and reports the longitude on the UI thread. After 100 ticks it
     * snaps zoom and lat to the exact target, resets its counter and signals the end.
     * isDefaultMode is read again at that point, so it must still report the pre-toggle mode for
     * the snap to pick the same target that togglePerspective aimed at.
     */
    private Runnable mTransitionLatRunnable = new Runnable() {
        @Override
        public void run() {
            if (mTransitionLatTime > 0) {
                mCurrentPerspective.lat += mLatStepSize;
                mCurrentPerspective.lon += mLonStepSize;

                if (mOnRotateListener != null) {
                    mMainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mOnRotateListener.onRotate(mCurrentPerspective.lon);
                        }
                    });
                }

                // Reschedules itself; the chain stops once the counter reaches 0.
                mMainActivity.getBackgroundHandler().postDelayed(this, 5);
                mTransitionLatTime -= 5;
            } else {
                // Only zoom and lat are snapped, so lon keeps whatever float drift the 100
                // additions left.
                if (isDefaultMode()) {
                    mCurrentPerspective.zoom = mTinyPlanet.zoom;
                    mCurrentPerspective.lat = mTinyPlanet.lat;
                } else {
                    mCurrentPerspective.zoom = mDefault.zoom;
                    mCurrentPerspective.lat = mDefault.lat;
                }
                mTransitionLatTime = 500;

                if (mTransitionAnimationCallback != null) {
                    mTransitionAnimationCallback.onTransitionAnimationEnd();
                }
            }
        }
    };

    /**
     * First phase of togglePerspective, which moves only zoom over 100 ticks of 5 ms. The lat
     * runnable's 500 ms delay lets this phase roughly finish before rotation starts.
     */
    private Runnable mTransitionZoomRunnable = new Runnable() {
        @Override
        public void run() {
            if (mTransitionZoomTime > 0) {
                mCurrentPerspective.zoom += mZoomStepSize;

                mMainActivity.getBackgroundHandler().postDelayed(this, 5);
                mTransitionZoomTime -= 5;
            } else {
                // Reset so the next toggle runs the full 100 ticks.
                mTransitionZoomTime = 500;
            }
        }
    };

    /**
     * resetView's single-phase animation, which moves zoom, lat and lon together over 100 ticks.
     * Unlike the toggle, it then snaps all three to the preset of the current mode, and it resets
     * mTransitionLatTime rather than its own counter's partner.
     */
    private Runnable mTransitionViaResetRunnable = new Runnable() {
        @Override
        public void run() {
            if (mTransitionTime > 0) {
                mCurrentPerspective.lat += mLatStepSize;
                mCurrentPerspective.lon += mLonStepSize;
                mCurrentPerspective.zoom += mZoomStepSize;

                if (mOnRotateListener != null) {
                    mMainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mOnRotateListener.onRotate(mCurrentPerspective.lon);
                        }
                    });
                }

                mMainActivity.getBackgroundHandler().postDelayed(this, 5);
                mTransitionTime -= 5;
            } else {
                // Restores this runnable's own countdown for the next reset.
                mTransitionTime = 500;

                if (isDefaultMode()) {
                    mCurrentPerspective.zoom = mDefault.zoom;
                    mCurrentPerspective.lon = mDefault.lon;
                    mCurrentPerspective.lat = mDefault.lat;
                } else {
                    mCurrentPerspective.zoom = mTinyPlanet.zoom;
                    mCurrentPerspective.lon = mTinyPlanet.lon;
                    mCurrentPerspective.lat = mTinyPlanet.lat;
                }
                mTransitionLatTime = 500;

                if (mTransitionAnimationCallback != null) {
                    mTransitionAnimationCallback.onTransitionAnimationEndFromReset();
                }
            }
        }
    };

    private GlSurfaceRecorder mRecorder;

    public interface FrameRenderedListener {
        @WorkerThread
        void onFrameRendered(@NonNull Neko360Renderer neko360Renderer);
    }

    public interface OnSnapshotListener {
        void snapshotSuccessful(@Nullable File file, @Nullable Bitmap thumbnailImageBitmap);
        void snapshotError();
    }

    /**
     * Receives the longitude in radians after each change.
     */
    public abstract static class OnRotateListener {
        public abstract void onRotate(float angle);
    }

    /**
     * Sets the default frame size from the yuv_preview resource flag. It then builds direct,
     * native-order buffers for the quad, the index list and the texture coordinates, which GL
     * reads without copying, and allocates the screenshot arrays once.
     */
    public Base360Renderer(MainActivity activity, @Nullable Ui ui) {
        mMainActivity = activity;
        mUi = ui;

        if (activity.getResources().getBoolean(R.bool.yuv_preview)) {
            mWidth = 1280;
            mHeight = 1920;
        } else {
            mWidth = 1280;
            mHeight = 640;
        }

        // Four bytes per float. The position is rewound to 0 after the put so GL reads from the
        // first vertex.
        ByteBuffer bb = ByteBuffer.allocateDirect(squareVertices.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(squareVertices);
        ((Buffer) vertexBuffer).position(0);

        // Two bytes per short index.
        ByteBuffer dlb = ByteBuffer.allocateDirect(drawOrder.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(drawOrder);
        ((Buffer) drawListBuffer).position(0);

        ByteBuffer bbt = ByteBuffer.allocateDirect(textureVertices.length * 4);
        bbt.order(ByteOrder.nativeOrder());
        textureVerticesBuffer = bbt.asFloatBuffer();
        textureVerticesBuffer.put(textureVertices);
        ((Buffer) textureVerticesBuffer).position(0);

        mBitmapBuffer = new int[1312 * 2560];
        mBitmapSource = new int[1312 * 2560];

        mRecorder = GlSurfaceRecorder.getInstance();
    }

    public void setOnAnimationCallback(CameraUiBase.TransitionAnimationCallback callback) {
        mTransitionAnimationCallback = callback;
    }

    public void setOnRotateListener(OnRotateListener onRotateListener) {
        mOnRotateListener = onRotateListener;
    }

    public void setOnSnapshotListener(OnSnapshotListener listener) {
        mOnSnapshotListener = listener;
    }

    /**
     * Queries the same singleton that onDrawFrame checks through mRecorder.
     */
    public boolean isGlSurfaceRecording() {
        return GlSurfaceRecorder.getInstance().isRecording();
    }

    public void startGlSurfaceRecording(@Nullable NekoManager manager, @Nullable MediaItem mediaItem) {
        GlSurfaceRecorder.getInstance().startRecording(manager, mediaItem);
    }

    public void stopGlSurfaceRecording() {
        GlSurfaceRecorder.getInstance().stopRecording();
    }

    public abstract void onDrawFrameBefore();

    public abstract void onDrawFrameAfter();

    public abstract boolean isDefaultMode();

    /**
     * Wraps each angle delta into [−π, π] so the rotation takes the shorter way, then splits every
     * delta into 100 equal steps to match the 100 ticks. Example: lat going from 0.2 to 6.0 gives
     * 5.8, which exceeds π, becomes 5.8 − 2π ≈ −0.483 and then about −0.00483 per tick. Zoom is
     * never wrapped. Calling this twice per transition would shrink the steps a hundredfold again.
     */
    public void normalizeStepSizesForShortestRotation() {
        // if the step for the lat exceeds half a revolution, offset by full.
        if (mLatStepSize > (float) Math.PI) {
            mLatStepSize -= (float) Math.PI * 2;
        } else if (mLatStepSize < -(float) Math.PI) {
            mLatStepSize += (float) Math.PI * 2;
        }
        // if the step for the lon exceeds half a revolution, offset by full.
        if (mLonStepSize > (float) Math.PI) {
            mLonStepSize -= (float) Math.PI * 2;
        } else if (mLonStepSize < -(float) Math.PI) {
            mLonStepSize += (float) Math.PI * 2;
        }

        mZoomStepSize /= 100;
        mLatStepSize /= 100;
        mLonStepSize /= 100;

    }

    /**
     * Steps are computed from where the view is now, so the animation starts from the current
     * gesture state rather than from a preset.
     */
    public void togglePerspective() {
        // Run what the camera would like to do at the beginning of the animation.
        if (mTransitionAnimationCallback != null) {
            mTransitionAnimationCallback.onTransitionAnimationBegin();
        }

        if (isDefaultMode()) {
            // viewing projection to tiny planet projection
            mZoomStepSize = mTinyPlanet.zoom - mCurrentPerspective.zoom;
            // Java's % keeps the dividend's sign, so each result lies in (−2π, 2π) before it is
            // folded into [−π, π].
            mLatStepSize = (mTinyPlanet.lat - mCurrentPerspective.lat) % ((float) Math.PI * 2);
            mLonStepSize = (mTinyPlanet.lon - mCurrentPerspective.lon) % ((float) Math.PI * 2);
        } else {
            // tiny planet projection to viewing projection
            mZoomStepSize = mDefault.zoom - mCurrentPerspective.zoom;
            mLatStepSize = (mDefault.lat - mCurrentPerspective.lat) % ((float) Math.PI * 2);
            mLonStepSize = (mDefault.lon - mCurrentPerspective.lon) % ((float) Math.PI * 2);
        }

        // take the shorter rotation path and split it into steps
        normalizeStepSizesForShortestRotation();

        // Zoom runs first and rotation follows 500 ms later; both runnables share the background
        // handler.
        mMainActivity.getBackgroundHandler().post(mTransitionZoomRunnable);
        mMainActivity.getBackgroundHandler().postDelayed(mTransitionLatRunnable, 500);
    }

    /**
     * When shortRotation is set and lon exactly equals one of the two preset longitudes, the view
     * jumps by π, wrapped mod 2π, with no animation and no transition callbacks. Starting from 0,
     * repeated calls give π, then 0 again, because 2π wraps back to 0. Otherwise the view animates
     * back to the preset of the current mode.
     */
    public void resetView(boolean shortRotation) {
        // Just rotate half way
        if (shortRotation
                && (mCurrentPerspective.lon == mDefault.lon
                || mCurrentPerspective.lon == mTinyPlanet.lon)) {
            mCurrentPerspective.lon += (float) Math.PI;
            mCurrentPerspective.lon = mCurrentPerspective.lon % (float) (Math.PI * 2);
            if (mOnRotateListener != null) {
                // Called on the caller's thread, unlike the animated paths, which post to the UI
                // thread.
                mOnRotateListener.onRotate(mCurrentPerspective.lon);
            }
            return;
        }

        // Run what the camera would like to do at the beginning of the animation.
        if (mTransitionAnimationCallback != null) {
            mTransitionAnimationCallback.onTransitionAnimationBegin();
        }

        // compute step sizes
        if (isDefaultMode()) {
            // back to the initial viewing projection
            mZoomStepSize = 0.8f - mCurrentPerspective.zoom;
            mLatStepSize = ((float) Math.PI - mCurrentPerspective.lat) % ((float) Math.PI * 2);
            mLonStepSize = (0f - mCurrentPerspective.lon) % ((float) Math.PI * 2);

            normalizeStepSizesForShortestRotation();
        } else {
            // back to the initial tiny planet projection
            mZoomStepSize = 0.08f - mCurrentPerspective.zoom;
            mLatStepSize = (5.105088f - mCurrentPerspective.lat) % ((float) Math.PI * 2);
            mLonStepSize = ((float) Math.PI - mCurrentPerspective.lon) % ((float) Math.PI * 2);

            normalizeStepSizesForShortestRotation();
        }

        mMainActivity.getBackgroundHandler().post(mTransitionViaResetRunnable);
    }

    public void captureScreenShot() {
        mCaptureScreenShot = true;
    }

    /**
     * Only stores the values; nothing else in this class reads them.
     */
    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * Steps whose magnitude is at or below 0.005, or at or above 0.5, are dropped; accepted steps
     * are clamped to [0.05, 8]. Example: zoom 7.9 with step 0.3 gives 8.2, which is clamped to 8.
     */
    public void adjustPlanetScale(float step) {
        if (!mLockZoom) {
            if (Math.abs(step) > ZOOM_STEP_SIZE && Math.abs(step) < 0.5f) {
                // Don't allow upper and lower limit of movement to exceed set zoom limit
                mCurrentPerspective.zoom = Math.max(ZOOM_FLOOR, Math.min(mCurrentPerspective.zoom + step, ZOOM_CEIL));
            }
        }
    }

    public void lockZoom(boolean lockZoom) {
        mLockZoom = lockZoom;
    }

    public void adjustLatitude(float step) {
        // Scaled by 1/1000 and subtracted, so a step of 100 lowers lat by 0.1 rad. Nothing wraps
        // or clamps lat here.
        mCurrentPerspective.lat -= (step / 1000);
    }

    public void adjustLongitude(float step) {
        mCurrentPerspective.lon -= (step / 1000);

        if (mOnRotateListener != null) {
            mOnRotateListener.onRotate(mCurrentPerspective.lon);
        }
    }

    public abstract void onClick();

    /**
     * Draws to the screen first, then optionally captures that frame, then redraws it into the
     * recorder.
     */
    @Override
    public void onDrawFrame(GL10 unused) {
        onDrawFrameBefore();

        drawFrame();

        if (mCaptureScreenShot) {
            int pixelsWidth;
            int pixelsHeight;

            if (mUi != null && (mUi.getDisplayRotation() == 1 || mUi.getDisplayRotation() == 3)) {
                pixelsWidth = 2560;
                pixelsHeight = 1312;
            } else {
                pixelsWidth = 1312;
                pixelsHeight = 2560;
            }

            // The wrap writes glReadPixels output straight into mBitmapBuffer.
            IntBuffer ib = IntBuffer.wrap(mBitmapBuffer);
            ((Buffer) ib).position(0);
            try {
                unused.glReadPixels(0, 0, pixelsWidth, pixelsHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

                int i, k;

                // remember, that OpenGL bitmap is incompatible with Android bitmap
                // and so, some magic needs to be used to reorder the rows
                for (i = 0; i < pixelsHeight; i++) {
                    for (k = 0; k < pixelsWidth; k++) {
                        int pix = Base360Renderer.this.mBitmapBuffer[i * pixelsWidth + k];
                        int pb = (pix >> 16) & 0xff;
                        int pr = (pix << 16) & 0x00ff0000;
                        // Swaps the low byte and the third byte while keeping alpha and green, so
                        // 0xFF112233 becomes 0xFF332211. Row i is written to row height−1−i
                        // because GL rows start at the bottom.
                        int pix1 = (pix & 0xff00ff00) | pr | pb;
                        Base360Renderer.this.mBitmapSource[(pixelsHeight - i - 1) * pixelsWidth + k] = pix1;
                    }
                }
            } catch (GLException e) {
                // the snapshot is still saved from whatever was read
            }

            // Encoding runs off the GL thread and reads mBitmapSource, which the next capture
            // overwrites.
            mMainActivity.runInBackground(mSaveSnapshotRunnable);

            mCaptureScreenShot = false;
        }

        if (mRecorder.isRecording()) {
            // Saving the state must come before makeCurrent, because that call replaces the
            // current EGL surfaces.
            saveRenderState();

            mRecorder.makeCurrent();
            mRecorder.setProjectionMatrix(mProjectionMatrix);
            // Reuses the on-screen viewport offsets and size for the recorder surface.
            mRecorder.setViewport(mViewportXoff, mViewportYoff, mViewportWidth, mViewportHeight);
            drawFrame();
            mRecorder.swapBuffers();

            restoreRenderState();
        }
    }

    /**
     * Builds MVP = projection × view × model × scale, where model is a −90° turn about Z and scale
     * halves x unless the display rotation is 1 or 3. It then uploads MVP and the perspective
     * values as uniforms. It uses mMainActivity.getUi() rather than mUi, so that Ui must be
     * non-null here, and it runs twice per frame while recording.
     */
    private void drawFrame() {
        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.setIdentityM(mScaleMatrix, 0);

        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.setIdentityM(mRotationMatrix, 0);
        Matrix.rotateM(mRotationMatrix, 0, -90, 0.0f, 0.0f, 1.0f);

        switch (mMainActivity.getUi().getDisplayRotation()) {
            case 1:
            case 3:
                Matrix.scaleM(mScaleMatrix, 0, 1, 1, 1);
                break;
            default:
                Matrix.scaleM(mScaleMatrix, 0, 0.5f, 1, 1);
                break;
        }

        Matrix.multiplyMM(mTemporaryMatrix, 0, mModelMatrix, 0, mRotationMatrix, 0);
        System.arraycopy(mTemporaryMatrix, 0, mModelMatrix, 0, 16);

        Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
        // mModelMatrix serves as scratch here and holds projection × view × model. It is reset to
        // identity at the start of every call.
        Matrix.multiplyMM(mModelMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
        Matrix.multiplyMM(mTemporaryMatrix, 0, mModelMatrix, 0, mScaleMatrix, 0);

        System.arraycopy(mTemporaryMatrix, 0, mMVPMatrix, 0, 16);

        // The combined matrix is uploaded as-is; the false argument means GL does not transpose
        // it.
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
        // planet texture scale
        GLES20.glUniform1f(mPlanetScaleHandle, mCurrentPerspective.zoom);
        // latitude
        GLES20.glUniform1f(mShiftLatitudeUniformHandle, mCurrentPerspective.lat);

        // longitude
        GLES20.glUniform1f(mShiftLongitudeHandle, mCurrentPerspective.lon);

        GLES20.glUseProgram(mProgramHandle);

        // Subclass hook for binding textures and attributes and issuing the draw.
        onDrawFrameAfter();
    }
}
