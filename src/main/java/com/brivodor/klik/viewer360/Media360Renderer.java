package com.brivodor.klik.viewer360;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivodor.klik.MainActivity;
import com.brivodor.klik.Ui;
import com.brivodor.klik.View360UiMode;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a 360 item of the camera roll: the frames of a {@link FrameSource} (a video) or, without
 * one, a bitmap (a photo).
 */
public class Media360Renderer extends Base360Renderer {

    /**
     * Supplies video frames through a {@link SurfaceTexture} the renderer creates on its GL
     * thread, and follows the view.
     */
    public interface FrameSource extends SurfaceTexture.OnFrameAvailableListener {

        boolean onBackPressed();

        void onPause();

        void onStop();

        /**
         * Called on the GL thread when the view turns.
         *
         * @param yaw viewing direction in radians, growing when turning right
         * @param pitch viewing direction in radians, growing when looking up
         */
        void onPositionChanged(float yaw, float pitch);

        /**
         * Called on the GL thread before each frame is drawn: latch the newest frame, if any,
         * into the texture and store its transform.
         */
        void drawFrame(float[] surfaceTransform);

        /**
         * Called on the GL thread with the texture to send frames to.
         */
        void setSurfaceTexture(SurfaceTexture surfaceTexture);

        /**
         * Shows or hides the playback controls; called on a tap.
         */
        void toggleController();
    }

    /**
     * The surface transform maps texture coordinates with t = 0 at the bottom.
     */
    private static final String VIDEO_FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + EquirectProgram.FRAGMENT_HEAD
            + "uniform samplerExternalOES uTexture;\n"
            + "uniform mat4 uSurfaceTransform;\n"
            + "void main() {\n"
            + "    vec2 st = equirect();\n"
            + "    gl_FragColor = texture2D(uTexture, (uSurfaceTransform * vec4(st.x, 1.0 - st.y, 0.0, 1.0)).xy);\n"
            + "}\n";

    private static final String PHOTO_FRAGMENT_SHADER = EquirectProgram.FRAGMENT_HEAD
            + "uniform sampler2D uTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(uTexture, equirect());\n"
            + "}\n";

    private final View360UiMode mUiMode;

    @Nullable private volatile FrameSource mFrameSource;
    @Nullable private volatile Bitmap mBitmap;
    /** Set by setBitmap, cleared on the GL thread once the bitmap is taken. */
    private volatile boolean mBitmapChanged = false;

    // GL thread only
    private EquirectProgram mVideoProgram;
    private EquirectProgram mPhotoProgram;
    private int mVideoTextureHandle;
    private int mSurfaceTransformHandle;
    private int mPhotoTextureHandle;
    private int mPhotoTextureId;
    private boolean mHasPhoto = false;
    private boolean mDrawVideo = false;
    @Nullable private SurfaceTexture mSurfaceTexture;
    /** The frame source mSurfaceTexture was handed to. */
    @Nullable private FrameSource mAttachedSource;
    private final float[] mSurfaceTransform = new float[16];
    private float mReportedYaw = Float.NaN;
    private float mReportedPitch = Float.NaN;

    public Media360Renderer(@NonNull MainActivity activity, @NonNull View360UiMode uiMode, @Nullable Ui ui) {
        super(activity, ui);
        mUiMode = uiMode;
        Matrix.setIdentityM(mSurfaceTransform, 0);
    }

    /**
     * Shows the frames of the source from now on. It gets its surface texture on the GL thread,
     * before the next frame is drawn.
     */
    public void setFrameSource(@NonNull FrameSource frameSource) {
        mFrameSource = frameSource;
    }

    /**
     * Shows the bitmap, an equirectangular picture, while there is no frame source. The renderer
     * keeps it until replaced; recycling it is up to the caller.
     */
    public void setBitmap(@Nullable Bitmap bitmap) {
        mBitmap = bitmap;
        mBitmapChanged = true;
    }

    @Nullable
    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        mVideoProgram = new EquirectProgram(VIDEO_FRAGMENT_SHADER);
        mVideoTextureHandle = GLES20.glGetUniformLocation(mVideoProgram.program, "uTexture");
        mSurfaceTransformHandle = GLES20.glGetUniformLocation(mVideoProgram.program, "uSurfaceTransform");
        mPhotoProgram = new EquirectProgram(PHOTO_FRAGMENT_SHADER);
        mPhotoTextureHandle = GLES20.glGetUniformLocation(mPhotoProgram.program, "uTexture");

        int[] textures = new int[2];
        GLES20.glGenTextures(2, textures, 0);
        mTextureId = textures[0];
        mPhotoTextureId = textures[1];
        EquirectProgram.setTextureParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        EquirectProgram.setTextureParameters(GLES20.GL_TEXTURE_2D, mPhotoTextureId);

        // A new context needs a new surface texture and the bitmap again.
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        mAttachedSource = null;
        mHasPhoto = false;
        mBitmapChanged = true;
        mPhotoProgram.use(this);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        EquirectProgram.setViewport(this, width, height);
    }

    @Override
    public void onDrawFrameBefore() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        FrameSource source = mFrameSource;
        mDrawVideo = source != null;
        if (source != null) {
            if (source != mAttachedSource) {
                attach(source);
            }
            source.drawFrame(mSurfaceTransform);
            mVideoProgram.use(this);
            reportPosition(source);
        } else {
            if (mBitmapChanged) {
                mBitmapChanged = false;
                mHasPhoto = upload(mBitmap);
            }
            mPhotoProgram.use(this);
        }
        EquirectProgram.updateViewMatrix(this);
    }

    private void attach(@NonNull FrameSource source) {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
        }
        mSurfaceTexture = new SurfaceTexture(mTextureId);
        mSurfaceTexture.setOnFrameAvailableListener(source);
        mAttachedSource = source;
        mReportedYaw = Float.NaN;
        source.setSurfaceTexture(mSurfaceTexture);
    }

    private void reportPosition(@NonNull FrameSource source) {
        float yaw = mCurrentPerspective.lon;
        float pitch = (float) Math.PI - mCurrentPerspective.lat;
        if (yaw != mReportedYaw || pitch != mReportedPitch) {
            mReportedYaw = yaw;
            mReportedPitch = pitch;
            source.onPositionChanged(yaw, pitch);
        }
    }

    private boolean upload(@Nullable Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mPhotoTextureId);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return true;
    }

    @Override
    public void onDrawFrameAfter() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        if (mDrawVideo) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
            GLES20.glUniform1i(mVideoTextureHandle, 0);
            GLES20.glUniformMatrix4fv(mSurfaceTransformHandle, 1, false, mSurfaceTransform, 0);
        } else if (mHasPhoto) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mPhotoTextureId);
            GLES20.glUniform1i(mPhotoTextureHandle, 0);
        } else {
            return;
        }
        EquirectProgram.drawQuad(this);
    }

    /**
     * The UI's tiny planet button knows the mode; it changes only once a transition has ended.
     */
    @Override
    public boolean isDefaultMode() {
        return mUiMode.isDefaultMode();
    }

    /**
     * A tap shows or hides a video's controls. Photos have none.
     */
    @Override
    public void onClick() {
        FrameSource source = mFrameSource;
        if (source != null) {
            source.toggleController();
        }
    }
}
