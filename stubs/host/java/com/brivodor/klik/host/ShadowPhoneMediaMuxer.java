// Stands in for the phone's MP4 muxer under Robolectric: the tracks and samples the app hands to
// MediaMuxer are written to an MP4 file with its index.
package com.brivodor.klik.host;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Robolectric's muxer opens the output path; here each muxer writes its file through a
 * {@link PhoneMp4.Writer}. As on the phone, empty and codec-config buffers are no samples.
 */
@Implements(MediaMuxer.class)
public class ShadowPhoneMediaMuxer extends ShadowMediaMuxer {
    private static final Map<Long, PhoneMp4.Writer> sWriters = new ConcurrentHashMap<>();
    private static final Map<Long, FileChannel> sOutputs = new ConcurrentHashMap<>();
    private static final AtomicLong sNextMuxer = new AtomicLong(1);

    @Implementation
    protected static long nativeSetup(FileDescriptor fd, int format) throws IOException {
        Map<FileDescriptor, FileOutputStream> streams =
                ReflectionHelpers.getStaticField(ShadowMediaMuxer.class, "fdToStream");
        FileOutputStream stream = streams.remove(fd);
        FileChannel output = (stream != null ? stream : new FileOutputStream(fd)).getChannel();
        long muxer = sNextMuxer.getAndIncrement();
        sOutputs.put(muxer, output);
        sWriters.put(muxer, new PhoneMp4.Writer(output));
        return muxer;
    }

    @Implementation
    protected static int nativeAddTrack(long muxer, String[] keys, Object[] values) {
        MediaFormat format = new MediaFormat();
        for (int i = 0; i < keys.length; i++) {
            if (values[i] instanceof Integer) {
                format.setInteger(keys[i], (Integer) values[i]);
            } else if (values[i] instanceof Long) {
                format.setLong(keys[i], (Long) values[i]);
            } else if (values[i] instanceof Float) {
                format.setFloat(keys[i], (Float) values[i]);
            } else if (values[i] instanceof String) {
                format.setString(keys[i], (String) values[i]);
            } else if (values[i] instanceof ByteBuffer) {
                format.setByteBuffer(keys[i], (ByteBuffer) values[i]);
            }
        }
        return sWriters.get(muxer).addTrack(format);
    }

    @Implementation
    protected static void nativeWriteSampleData(long muxer, int trackIndex, ByteBuffer byteBuf,
            int offset, int size, long presentationTimeUs, int flags) {
        if (size == 0 || (flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return;
        }
        ByteBuffer sample = byteBuf.duplicate();
        sample.limit(offset + size).position(offset);
        try {
            // Only the codec-config bit of the flags is read, so a key-frame flag is dropped and
            // the file gets no sync sample table, whereas the platform muxer marks key frames in
            // its file.
            sWriters.get(muxer).writeSample(trackIndex, sample, presentationTimeUs);
        } catch (IOException e) {
            throw new IllegalStateException("writeSampleData failed", e);
        }
    }

    @Implementation
    protected static void nativeStop(long muxer) {
        // Closing this channel also closes the stream under it, and with it a file descriptor that
        // the caller handed to the muxer; the platform muxer leaves such a descriptor open for its
        // owner.
        try (FileChannel output = sOutputs.remove(muxer)) {
            sWriters.remove(muxer).finish();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to stop the muxer", e);
        }
    }
}
