package com.brivodor.klik.viewer360;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.support.annotation.NonNull;
import android.util.Log;

/**
 * The GL program shared by the 360 renderers: draws the renderer's quad so that it covers the
 * viewport, and maps every fragment to a point of the equirectangular picture seen from the
 * renderer's current perspective.
 * <p>
 * The view is a stereographic projection of the sphere: its centre looks at longitude
 * {@code lon} (growing to the right) and pitch {@code PI - lat} (growing upwards), and
 * {@code zoom} magnifies it, so the default 0.8 gives a normal view and the tiny planet's 0.08
 * shows nearly the whole sphere around the nadir.
 */
final class EquirectProgram {

    private static final String TAG = "KLIK>EquirectProgram";

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec2 aTextureCoordinate;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uMVPMatrix * aPosition;\n"
            + "    vTexCoord = aTextureCoordinate;\n"
            + "}\n";

    /**
     * Fragment shader head: precision, view uniforms and {@code equirect()}, which returns the
     * picture coordinate (t = 0 at the top row) for the current fragment. The quad's texture
     * coordinates grow right to left and top to bottom on screen (the base turns the quad by
     * -90 degrees), giving p in [-1, 1] along the longer side of the viewport.
     */
    static final String FRAGMENT_HEAD =
            "#ifdef GL_FRAGMENT_PRECISION_HIGH\n"
            + "precision highp float;\n"
            + "#else\n"
            + "precision mediump float;\n"
            + "#endif\n"
            + "const float PI = 3.14159265;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform float uPlanetScale;\n"
            + "uniform float uShiftLatitude;\n"
            + "uniform float uShiftLongitude;\n"
            + "vec2 equirect() {\n"
            + "    vec2 p = (1.0 - 2.0 * vTexCoord) / uPlanetScale;\n"
            + "    float r = length(p);\n"
            + "    float theta = 2.0 * atan(0.5 * r);\n"
            + "    vec3 d = r > 0.0 ? vec3(sin(theta) * p / r, cos(theta)) : vec3(0.0, 0.0, 1.0);\n"
            + "    float pitch = PI - uShiftLatitude;\n"
            + "    d = vec3(d.x, d.y * cos(pitch) + d.z * sin(pitch), d.z * cos(pitch) - d.y * sin(pitch));\n"
            + "    float yaw = uShiftLongitude;\n"
            + "    d = vec3(d.x * cos(yaw) + d.z * sin(yaw), d.y, d.z * cos(yaw) - d.x * sin(yaw));\n"
            + "    float lon = atan(d.x, d.z);\n"
            + "    float lat = asin(clamp(d.y, -1.0, 1.0));\n"
            + "    return vec2(fract(0.5 + lon / (2.0 * PI)), 0.5 - lat / PI);\n"
            + "}\n";

    final int program;
    private final int mMvpMatrix;
    private final int mPosition;
    private final int mTextureCoordinate;
    private final int mPlanetScale;
    private final int mShiftLatitude;
    private final int mShiftLongitude;

    /**
     * Builds the program on the current GL context.
     *
     * @param fragmentShader a fragment shader built on {@link #FRAGMENT_HEAD}
     */
    EquirectProgram(@NonNull String fragmentShader) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        mMvpMatrix = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        mPosition = GLES20.glGetAttribLocation(program, "aPosition");
        mTextureCoordinate = GLES20.glGetAttribLocation(program, "aTextureCoordinate");
        mPlanetScale = GLES20.glGetUniformLocation(program, "uPlanetScale");
        mShiftLatitude = GLES20.glGetUniformLocation(program, "uShiftLatitude");
        mShiftLongitude = GLES20.glGetUniformLocation(program, "uShiftLongitude");
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * Makes this the renderer's program: in use now, and its handles in the renderer's fields so
     * that the base sets the view uniforms on it.
     */
    void use(@NonNull Base360Renderer renderer) {
        GLES20.glUseProgram(program);
        renderer.mProgramHandle = program;
        renderer.mMVPMatrixHandle = mMvpMatrix;
        renderer.mPositionHandle = mPosition;
        renderer.mTextureCoordinateHandle = mTextureCoordinate;
        renderer.mPlanetScaleHandle = mPlanetScale;
        renderer.mShiftLatitudeUniformHandle = mShiftLatitude;
        renderer.mShiftLongitudeHandle = mShiftLongitude;
    }

    /**
     * Draws the renderer's quad with the renderer's current handles.
     */
    static void drawQuad(@NonNull Base360Renderer renderer) {
        GLES20.glEnableVertexAttribArray(renderer.mPositionHandle);
        GLES20.glVertexAttribPointer(renderer.mPositionHandle, Base360Renderer.COORDS_PER_VERTEX,
                GLES20.GL_FLOAT, false, Base360Renderer.vertexStride, renderer.vertexBuffer);
        GLES20.glEnableVertexAttribArray(renderer.mTextureCoordinateHandle);
        GLES20.glVertexAttribPointer(renderer.mTextureCoordinateHandle, Base360Renderer.COORDS_PER_VERTEX,
                GLES20.GL_FLOAT, false, Base360Renderer.vertexStride, renderer.textureVerticesBuffer);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, renderer.drawOrder.length,
                GLES20.GL_UNSIGNED_SHORT, renderer.drawListBuffer);
        GLES20.glDisableVertexAttribArray(renderer.mPositionHandle);
        GLES20.glDisableVertexAttribArray(renderer.mTextureCoordinateHandle);
    }

    /** Binds the texture to the target and sets linear filtering and edge clamping. */
    static void setTextureParameters(int target, int texture) {
        GLES20.glBindTexture(target, texture);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Takes the whole surface as the viewport, with a projection of the same aspect.
     */
    static void setViewport(@NonNull Base360Renderer renderer, int width, int height) {
        renderer.mViewportXoff = 0;
        renderer.mViewportYoff = 0;
        renderer.mViewportWidth = width;
        renderer.mViewportHeight = height;
        GLES20.glViewport(0, 0, width, height);
        float ratio = (float) width / height;
        Matrix.orthoM(renderer.mProjectionMatrix, 0, -ratio, ratio, -1, 1, -1, 1);
    }

    /**
     * Sets the view matrix so the quad, as the base turns and scales it, is a square covering the
     * viewport: the base halves the quad's height in portrait, which is undone here.
     */
    static void updateViewMatrix(@NonNull Base360Renderer renderer) {
        int rotation = renderer.mMainActivity.getUi().getDisplayRotation();
        float portraitScale = (rotation == 1 || rotation == 3) ? 1f : 2f;
        float cover = renderer.mViewportHeight > 0
                ? Math.max(1f, (float) renderer.mViewportWidth / renderer.mViewportHeight) : 1f;
        Matrix.setIdentityM(renderer.mViewMatrix, 0);
        Matrix.scaleM(renderer.mViewMatrix, 0, cover, cover * portraitScale, 1f);
    }
}
