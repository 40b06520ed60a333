// Stands in for the phone's GPU and display compositor under Robolectric, which never draws a
// TextureView: the view's SurfaceTexture becomes available once the view is attached, laid out
// and shown, and each frame reaching it is composed on the UI thread.
package com.brivodor.klik.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Does for a TextureView what its hardware draw does on the phone: the first draw after the view
 * is attached, laid out and shown creates the SurfaceTexture (onSurfaceTextureAvailable with the
 * view's size); a draw after a frame arrived reports onSurfaceTextureUpdated. A draw is posted
 * on the UI thread whenever one would follow on the phone.
 */
@Implements(TextureView.class)
public class ShadowPhoneTextureView extends ShadowTextureView {
    @RealObject private TextureView mView;
    private boolean mFramePending;
    private final SurfaceTexture.OnFrameAvailableListener mFrameListener = texture -> {
        mFramePending = true;
        draw();
    };

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, mView).onAttachedToWindow();
        mView.post(this::draw);
    }

    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        reflector(TextureViewReflector.class, mView).onSizeChanged(width, height, oldWidth,
                oldHeight);
        mView.post(this::draw);
    }

    @Implementation
    protected void onVisibilityChanged(View changedView, int visibility) {
        // Hiding removes the frame listener; showing puts it back, as the view's layer does.
        reflector(TextureViewReflector.class, mView).onVisibilityChanged(changedView, visibility);
        SurfaceTexture texture = mView.getSurfaceTexture();
        if (texture != null && visibility == View.VISIBLE) {
            texture.setOnFrameAvailableListener(mFrameListener, mView.getHandler());
        }
        mView.post(this::draw);
    }

    private void draw() {
        if (!mView.isAttachedToWindow() || !mView.isShown()
                || mView.getWidth() == 0 || mView.getHeight() == 0) {
            return;
        }
        TextureView.SurfaceTextureListener listener = mView.getSurfaceTextureListener();
        SurfaceTexture texture = mView.getSurfaceTexture();
        if (texture == null) {
            texture = new SurfaceTexture(false);
            texture.setDefaultBufferSize(mView.getWidth(), mView.getHeight());
            texture.setOnFrameAvailableListener(mFrameListener, mView.getHandler());
            reflector(TextureViewReflector.class, mView).setSurface(texture);
            mFramePending = false;
            if (listener != null) {
                listener.onSurfaceTextureAvailable(texture, mView.getWidth(), mView.getHeight());
            }
        } else if (mFramePending) {
            mFramePending = false;
            if (listener != null) {
                listener.onSurfaceTextureUpdated(texture);
            }
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();

        @Direct
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);

        @Direct
        void onVisibilityChanged(View changedView, int visibility);

        @Accessor("mSurface")
        void setSurface(SurfaceTexture surface);
    }
}
