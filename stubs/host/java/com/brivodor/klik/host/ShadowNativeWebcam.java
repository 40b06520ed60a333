// Robolectric stand-in for libview360's UVC camera natives of
// com.brivodor.klik.viewer360.NativeWebcam: the 360 accessory's camera stream. It reads the state
// of the simulated accessory (com.brivodor.score.lib.SimulatedAccessory) and delivers simple
// generated packets in real time, stamped with the phone's clock; no video or audio codec is
// rebuilt.
package com.brivodor.klik.host;

import com.brivodor.klik.viewer360.NativeWebcam;
import com.brivodor.score.lib.SimulatedAccessory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * The camera opens only while the accessory is attached and has booted after power-up (-EAGAIN
 * while it is attached but unpowered or booting, -ENODEV without it). Once started it sends, at
 * 30 frames per second, an NV12 preview frame of the started size on track 1 (only when the app
 * previews in YUV) and an H.264-like packet on track 2 (Annex B start code; every key frame, the
 * first one included, flagged 0x10; one per {@code iframe_interval} seconds; sized from
 * {@code video_bitrate}), and PCM packets of 7680 bytes on track 101 (48 kHz, 16 bit, 4 channels
 * in {@code tetrasimp} mode, else 2). After {@code spspps start} it sends one SPS/PPS packet on
 * track 2, and after {@code image W H 1} a grey JPEG of W x H on track 201. {@link #readFrame}
 * blocks until the next packet is due, or about one frame time when the camera is not started.
 */
@Implements(className = "com.brivodor.klik.viewer360.NativeWebcam", isInAndroidSdk = false)
public class ShadowNativeWebcam {
    private static final int EBADF = 9;
    private static final int EAGAIN = 11;
    private static final int ENODEV = 19;

    private static final int FPS = 30;
    private static final long FRAME_US = 1_000_000L / FPS;
    private static final long MAX_LAG_US = 1_000_000L;
    private static final int SAMPLE_RATE = 48000;
    private static final int DEFAULT_BITRATE = 20_000_000;
    private static final int MIN_VIDEO_PACKET = 128; // larger than any parameter-set packet

    /** SPS then PPS, each behind a 4-byte start code (baseline profile, level 5.1). */
    private static final byte[] SPS_PPS = {
            0, 0, 0, 1, 0x67, 0x42, (byte) 0x80, 0x33, (byte) 0xda, 0x01, (byte) 0xe0, 0x08,
            (byte) 0x9f, (byte) 0x96, 0x10, 0x00, 0x00, 0x03, 0x00, 0x10, 0x00, 0x00, 0x03,
            0x03, (byte) 0xc8, (byte) 0xf1, (byte) 0x83, 0x2a,
            0, 0, 0, 1, 0x68, (byte) 0xce, 0x06, (byte) 0xe2};

    @RealObject
    private NativeWebcam mRealWebcam;

    private final ArrayDeque<Packet> mPending = new ArrayDeque<>();
    private boolean mOpen;
    private boolean mStarted;
    private int mWidth;
    private int mHeight;
    private int mFrameIndex;
    private long mNextVideoUs;
    private long mNextAudioUs;
    private long mLastStampUs;

    private int mTrack = NativeWebcam.UVCD_NONE_TRACK;
    private long mTs;
    private long mFlag;

    private byte[] mNv12;
    private byte[] mPcm;
    private int mPcmChannels;

    private static final class Packet {
        final int mTrack;
        final byte[] mData;
        final long mTsUs;
        final long mFlag;

        Packet(int track, byte[] data, long tsUs, long flag) {
            mTrack = track;
            mData = data;
            mTsUs = tsUs;
            mFlag = flag;
        }
    }

    /** The host's clock, which paces the stream in real time. */
    private static long nowUs() {
        return System.nanoTime() / 1000;
    }

    /**
     * The phone's clock (what the instrumented NativeWebcam reads as System.nanoTime), kept
     * unique while it stands still.
     */
    private long stampUs() {
        mLastStampUs = Math.max(ShadowSystem.nanoTime() / 1000, mLastStampUs + 1);
        return mLastStampUs;
    }

    @Implementation
    protected synchronized int openCamera() {
        if (!SimulatedAccessory.isAttached()) {
            return -ENODEV;
        }
        if (!SimulatedAccessory.isCameraBooted()) {
            return -EAGAIN;
        }
        mOpen = true;
        return 0;
    }

    @Implementation
    protected synchronized boolean cameraConnected() {
        return mOpen;
    }

    @Implementation
    protected synchronized int startCamera(int width, int height, int mode) {
        if (!mOpen) {
            return -EBADF;
        }
        if (!SimulatedAccessory.isPowered()) {
            return -ENODEV;
        }
        mWidth = width;
        mHeight = height;
        mStarted = true;
        mFrameIndex = 0;
        mNextVideoUs = nowUs();
        mNextAudioUs = mNextVideoUs;
        mPending.clear();
        notifyAll();
        return 0;
    }

    @Implementation
    protected synchronized int stopCamera() {
        if (!mOpen) {
            return -EBADF;
        }
        mStarted = false;
        mPending.clear();
        notifyAll();
        return 0;
    }

    /** Stops the camera, then closes it. */
    @Implementation
    protected synchronized int closeCamera() {
        int stopped = stopCamera();
        mOpen = false;
        return stopped;
    }

    @Implementation
    protected synchronized int getTrack() {
        return mTrack;
    }

    @Implementation
    protected synchronized long getTs() {
        return mTs;
    }

    @Implementation
    protected synchronized long getFlag() {
        return mFlag;
    }

    /** Copies the next packet into {@code buffer} and returns its length, 0 or less if none. */
    @Implementation
    protected synchronized int readFrame(byte[] buffer) {
        try {
            while (true) {
                if (!mOpen) {
                    return -EBADF;
                }
                if (!SimulatedAccessory.isPowered()) {
                    return -ENODEV;
                }
                int[] jpegSize = SimulatedAccessory.takeJpegRequest();
                if (jpegSize != null) {
                    mPending.add(new Packet(NativeWebcam.UVCD_JPEG_TRACK,
                            GrayJpeg.encode(jpegSize[0], jpegSize[1]), stampUs(), 0));
                }
                if (mStarted && SimulatedAccessory.takeSpsPpsRequest()) {
                    mPending.addFirst(new Packet(NativeWebcam.UVCD_H264_TRACK, SPS_PPS, stampUs(),
                            0));
                }
                if (!mPending.isEmpty()) {
                    return deliver(mPending.poll(), buffer);
                }
                if (!mStarted) {
                    wait(FRAME_US / 1000);
                    return 0;
                }
                long now = nowUs();
                long next = Math.min(mNextVideoUs, mNextAudioUs);
                if (now - next > MAX_LAG_US) {
                    // The reader stalled; resume from now instead of sending a backlog.
                    mNextVideoUs = now;
                    mNextAudioUs = now;
                } else if (next > now) {
                    wait(Math.max(1, (next - now) / 1000));
                } else if (mNextVideoUs <= mNextAudioUs) {
                    queueVideo(stampUs());
                    mNextVideoUs += FRAME_US;
                } else {
                    mNextAudioUs += queueAudio(stampUs());
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
    }

    private int deliver(Packet packet, byte[] buffer) {
        int length = Math.min(packet.mData.length, buffer.length);
        System.arraycopy(packet.mData, 0, buffer, 0, length);
        mTrack = packet.mTrack;
        mTs = packet.mTsUs;
        mFlag = packet.mFlag;
        return length;
    }

    private void queueVideo(long tsUs) {
        boolean yuvPreview = ReflectionHelpers.getField(mRealWebcam, "mYuvPreview");
        if (yuvPreview) {
            mPending.add(new Packet(NativeWebcam.UVCD_NV12_TRACK, nv12Frame(), tsUs, 0));
        }
        int gop = Math.max(1, SimulatedAccessory.getIFrameInterval() * FPS);
        boolean key = mFrameIndex % gop == 0;
        int bitrate = SimulatedAccessory.getVideoBitrate();
        if (bitrate <= 0) {
            bitrate = DEFAULT_BITRATE;
        }
        int size = Math.max(MIN_VIDEO_PACKET, bitrate / 8 / FPS * (key ? 2 : 1));
        byte[] packet = new byte[size];
        packet[3] = 1;
        packet[4] = (byte) (key ? 0x65 : 0x41); // IDR or non-IDR slice
        Arrays.fill(packet, 5, size, (byte) (0x80 | (mFrameIndex & 0x7F)));
        mPending.add(new Packet(NativeWebcam.UVCD_H264_TRACK, packet, tsUs,
                key ? NativeWebcam.FLAG_IFRAME : 0));
        mFrameIndex++;
    }

    /** Queues one PCM packet and returns its duration in microseconds. */
    private long queueAudio(long tsUs) {
        int channels = "tetrasimp".equals(SimulatedAccessory.getAudioMode()) ? 4 : 2;
        if (mPcm == null || mPcmChannels != channels) {
            // a 500 Hz tone, a whole number of periods per packet
            mPcmChannels = channels;
            mPcm = new byte[NativeWebcam.AUDIO_PCM_SIZE];
            int frames = mPcm.length / 2 / channels;
            for (int i = 0; i < frames; i++) {
                short sample = (short) (4000 * Math.sin(2 * Math.PI * 500 * i / SAMPLE_RATE));
                for (int c = 0; c < channels; c++) {
                    int at = (i * channels + c) * 2;
                    mPcm[at] = (byte) sample;
                    mPcm[at + 1] = (byte) (sample >> 8);
                }
            }
        }
        mPending.add(new Packet(NativeWebcam.UVCD_AALC_TRACK, mPcm, tsUs, 0));
        return 1_000_000L * (mPcm.length / 2 / channels) / SAMPLE_RATE;
    }

    /** An NV12 frame of the started size: a horizontal luma ramp on neutral chroma. */
    private byte[] nv12Frame() {
        int lumaSize = mWidth * mHeight;
        if (mNv12 == null || mNv12.length != lumaSize * 3 / 2) {
            mNv12 = new byte[lumaSize * 3 / 2];
            for (int x = 0; x < mWidth; x++) {
                mNv12[x] = (byte) (x * 255 / Math.max(1, mWidth - 1));
            }
            for (int y = 1; y < mHeight; y++) {
                System.arraycopy(mNv12, 0, mNv12, y * mWidth, mWidth);
            }
            Arrays.fill(mNv12, lumaSize, mNv12.length, (byte) 128);
        }
        return mNv12;
    }
}
