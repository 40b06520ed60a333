// Stands in for the phone's hardware codecs under Robolectric, whose default codec has 512-byte
// buffers: the H.264 decoder takes an access unit of the 360 camera's stream and gives a picture
// of the configured size, the AAC encoder takes a PCM packet of the camera's audio; an encoder's
// input surface takes the frames GL draws into it.
package com.brivodor.klik.host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Robolectric's codecs, with buffers as large as the phone's for the two codecs the 360 camera's
 * stream goes through. No codec is rebuilt: the H.264 decoder gives, for each access unit, an
 * NV12 picture of the configured size whose luma is the unit's first payload byte (the camera
 * stand-in varies it from frame to frame) on neutral chroma; the AAC encoder passes its input on,
 * as Robolectric's default codec does.
 */
@Implements(MediaCodec.class)
public class ShadowPhoneMediaCodec extends ShadowMediaCodec {

    /** Largest picture of the 360 camera: 3840x1920 in NV12. */
    private static final int MAX_PICTURE_SIZE = 3840 * 1920 * 3 / 2;
    /** Largest H.264 access unit the decoder takes. */
    private static final int MAX_ACCESS_UNIT_SIZE = 2 * 1024 * 1024;
    /** Input and output buffers of the AAC encoder. */
    private static final int AAC_BUFFER_SIZE = 16 * 1024;

    @RealObject private MediaCodec mCodec;

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        if (nameIsType && !encoder && MediaFormat.MIMETYPE_VIDEO_AVC.equals(name)) {
            addDecoder(name, new CodecConfig(MAX_ACCESS_UNIT_SIZE, MAX_PICTURE_SIZE,
                    new AvcDecoder()));
        } else if (nameIsType && encoder && MediaFormat.MIMETYPE_AUDIO_AAC.equals(name)) {
            addEncoder(name, new CodecConfig(AAC_BUFFER_SIZE, AAC_BUFFER_SIZE,
                    (in, out) -> out.put(in)));
        }
        super.__constructor__(name, nameIsType, encoder);
    }

    /**
     * An encoder's input surface: each frame queued to it (a GL recording's eglSwapBuffers)
     * enters the codec as one input buffer, without picture content.
     */
    @Implementation
    protected Surface createInputSurface() {
        SurfaceTexture input = new SurfaceTexture(false);
        input.setOnFrameAvailableListener(texture -> {
            int index = mCodec.dequeueInputBuffer(0);
            if (index >= 0) {
                mCodec.queueInputBuffer(index, 0, mCodec.getInputBuffer(index).capacity(),
                        System.nanoTime() / 1000, 0);
            }
        });
        return new Surface(input);
    }

    /** One decoder instance: it gives one picture per access unit. */
    private static final class AvcDecoder implements CodecConfig.Codec {
        private static final int PAYLOAD_OFFSET = 5; // after a 4-byte start code and the NAL header

        private byte[] mPicture = new byte[0];
        private int mLumaSize;
        private byte mLuma;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto,
                int flags) {
            mLumaSize = format.getInteger(MediaFormat.KEY_WIDTH)
                    * format.getInteger(MediaFormat.KEY_HEIGHT);
            mPicture = new byte[mLumaSize * 3 / 2];
            mLuma = 0;
            Arrays.fill(mPicture, mLumaSize, mPicture.length, (byte) 128);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            if (in.remaining() > PAYLOAD_OFFSET) {
                byte luma = in.get(in.position() + PAYLOAD_OFFSET);
                if (luma != mLuma) {
                    mLuma = luma;
                    Arrays.fill(mPicture, 0, mLumaSize, luma);
                }
            }
            out.put(mPicture);
        }
    }
}
