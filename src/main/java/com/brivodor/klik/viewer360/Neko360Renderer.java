package com.brivodor.klik.viewer360;

import android.opengl.GLES20;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivodor.klik.MainActivity;
import com.brivodor.klik.Neko360UiMode;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the live picture of the 360 camera: NV12 frames (a Y plane and an interleaved UV plane of
 * mWidth x mHeight) converted to RGB and projected like every 360 view.
 */
public class Neko360Renderer extends Base360Renderer {

    /**
     * Y is a LUMINANCE texture; UV is a LUMINANCE_ALPHA texture with U in the luminance and V in
     * the alpha. Video range BT.601 to RGB.
     */
    private static final String FRAGMENT_SHADER = EquirectProgram.FRAGMENT_HEAD
            + "uniform sampler2D uYTexture;\n"
            + "uniform sampler2D uUVTexture;\n"
            + "void main() {\n"
            + "    vec2 st = equirect();\n"
            + "    float y = 1.164 * (texture2D(uYTexture, st).r - 0.0625);\n"
            + "    vec2 uv = texture2D(uUVTexture, st).ra - 0.5;\n"
            + "    gl_FragColor = vec4(y + 1.596 * uv.y, y - 0.392 * uv.x - 0.813 * uv.y,"
            + " y + 2.017 * uv.x, 1.0);\n"
            + "}\n";

    private final Neko360UiMode mUiMode;
    private EquirectProgram mProgram;

    /** Set by setBuffers, cleared on the GL thread once the buffers are taken. */
    private volatile boolean mBuffersChanged = false;
    /** Whether the textures hold a picture. GL thread only. */
    private boolean mHasPicture = false;
    /** Whether the frame being drawn is still to be reported to the listener. GL thread only. */
    private boolean mReportFrame = false;

    public Neko360Renderer(@NonNull MainActivity activity, @NonNull Neko360UiMode uiMode) {
        super(activity, activity.getUi());
        mUiMode = uiMode;
    }

    /**
     * Takes the camera's latest picture. The buffers are the camera's own, rewritten under the Y
     * buffer's monitor, so they are read under it too. Null clears the picture.
     */
    public void setBuffers(@Nullable ByteBuffer yBuffer, @Nullable ByteBuffer uvBuffer) {
        mYBuffer = yBuffer;
        mUVBuffer = uvBuffer;
        mBuffersChanged = true;
    }

    /**
     * @param listener told on the GL thread after each drawn frame that shows a picture; it may
     *                 replace or clear itself from inside the callback
     */
    public void setFrameRenderedListener(@Nullable FrameRenderedListener listener) {
        synchronized (mListenerLock) {
            mListener = listener;
        }
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        mProgram = new EquirectProgram(FRAGMENT_SHADER);
        mYTextureUniformHandle = GLES20.glGetUniformLocation(mProgram.program, "uYTexture");
        mUVTextureUniformHandle = GLES20.glGetUniformLocation(mProgram.program, "uUVTexture");

        int[] textures = new int[2];
        GLES20.glGenTextures(2, textures, 0);
        mYTextureId = textures[0];
        mUVTextureId = textures[1];
        for (int texture : textures) {
            EquirectProgram.setTextureParameters(GLES20.GL_TEXTURE_2D, texture);
        }
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);

        // A new context has empty textures: take the current buffers again.
        mHasPicture = false;
        mBuffersChanged = true;
        mProgram.use(this);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        EquirectProgram.setViewport(this, width, height);
    }

    @Override
    public void onDrawFrameBefore() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        mProgram.use(this);
        EquirectProgram.updateViewMatrix(this);

        if (mBuffersChanged) {
            mBuffersChanged = false;
            ByteBuffer y = mYBuffer;
            ByteBuffer uv = mUVBuffer;
            mHasPicture = y != null && uv != null && upload(y, uv);
        }
        mReportFrame = mHasPicture;
    }

    /**
     * Uploads one NV12 picture of the current size.
     *
     * @return false if the buffers are smaller than that size
     */
    private boolean upload(@NonNull ByteBuffer y, @NonNull ByteBuffer uv) {
        int width = mWidth;
        int height = mHeight;
        synchronized (y) {
            if (y.capacity() < width * height || uv.capacity() < width * height / 2) {
                return false;
            }
            y.rewind();
            uv.rewind();
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mYTextureId);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, y);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mUVTextureId);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, width / 2,
                    height / 2, 0, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, uv);
        }
        return true;
    }

    @Override
    public void onDrawFrameAfter() {
        if (!mHasPicture) {
            return;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mYTextureId);
        GLES20.glUniform1i(mYTextureUniformHandle, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mUVTextureId);
        GLES20.glUniform1i(mUVTextureUniformHandle, 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        EquirectProgram.drawQuad(this);

        // Reported once per frame, not again for the recorder's copy of it.
        if (mReportFrame) {
            mReportFrame = false;
            synchronized (mListenerLock) {
                if (mListener != null) {
                    mListener.onFrameRendered(this);
                }
            }
        }
    }

    /**
     * The UI's tiny planet button knows the mode; it changes only once a transition has ended.
     */
    @Override
    public boolean isDefaultMode() {
        return mUiMode.isDefaultMode();
    }

    /**
     * A tap on the live view does nothing: unlike the viewer's video controller, the live
     * controls stay on screen.
     */
    @Override
    public void onClick() {
    }
}
