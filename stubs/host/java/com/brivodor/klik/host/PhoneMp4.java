// The MP4 files of the phone's media framework under Robolectric: the recorder and the muxer write
// them, the retriever, the player and the extractor read them back. The boxes are isoparser's.
package com.brivodor.klik.host;

import android.media.MediaFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.mp4parser.Box;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.apple.AppleGPSCoordinatesBox;
import org.mp4parser.boxes.iso14496.part12.ChunkOffset64BitBox;
import org.mp4parser.boxes.iso14496.part12.FileTypeBox;
import org.mp4parser.boxes.iso14496.part12.HandlerBox;
import org.mp4parser.boxes.iso14496.part12.MediaBox;
import org.mp4parser.boxes.iso14496.part12.MediaHeaderBox;
import org.mp4parser.boxes.iso14496.part12.MediaInformationBox;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.SampleDescriptionBox;
import org.mp4parser.boxes.iso14496.part12.SampleSizeBox;
import org.mp4parser.boxes.iso14496.part12.SampleTableBox;
import org.mp4parser.boxes.iso14496.part12.SampleToChunkBox;
import org.mp4parser.boxes.iso14496.part12.TimeToSampleBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;
import org.mp4parser.boxes.iso14496.part12.UserDataBox;
import org.mp4parser.boxes.sampleentry.AbstractSampleEntry;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.support.Matrix;
import org.mp4parser.tools.Path;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * An MP4 file's index: per track its format and its samples' times, sizes and offsets, and the
 * movie's rotation and location. Sample times are in microseconds from the track's first sample.
 */
final class PhoneMp4 {
    private static final long MEDIA_TIMESCALE = 1_000_000;
    private static final long MOVIE_TIMESCALE = 1000;
    private static final List<String> MIMES = Arrays.asList(
            MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC);
    private static final List<String> SAMPLE_ENTRIES = Arrays.asList("avc1", "mp4a");
    private static final List<Matrix> ROTATIONS = Arrays.asList(
            Matrix.ROTATE_0, Matrix.ROTATE_90, Matrix.ROTATE_180, Matrix.ROTATE_270);

    /** One track: its format, and per sample its time, size and place in the file. */
    static final class Track {
        final MediaFormat format;
        final List<Long> timesUs = new ArrayList<>();
        final List<Long> sizes = new ArrayList<>();
        final List<Long> offsets = new ArrayList<>();

        Track(MediaFormat format) {
            this.format = format;
        }

        /** The time from the first sample to the end of the last, which lasts as the one before. */
        long durationUs() {
            int count = timesUs.size();
            if (count < 2) {
                return 0;
            }
            return 2 * timesUs.get(count - 1) - timesUs.get(count - 2);
        }

        boolean isVideo() {
            return format.getString(MediaFormat.KEY_MIME).startsWith("video/");
        }
    }

    final List<Track> tracks = new ArrayList<>();
    int rotation;
    String location;

    long durationUs() {
        long duration = 0;
        for (Track track : tracks) {
            duration = Math.max(duration, track.durationUs());
        }
        return duration;
    }

    Track video() {
        for (Track track : tracks) {
            if (track.isVideo()) {
                return track;
            }
        }
        return null;
    }

    /** Reads the index of the file at a path or a content URI. */
    static PhoneMp4 read(String source) throws IOException {
        if (source.startsWith("content:")) {
            try (ParcelFileDescriptor fd = RuntimeEnvironment.getApplication().getContentResolver()
                    .openFileDescriptor(Uri.parse(source), "r");
                 FileChannel in = new FileInputStream(fd.getFileDescriptor()).getChannel()) {
                return read(in);
            }
        }
        try (FileChannel in = FileChannel.open(Paths.get(source.startsWith("file:")
                ? Uri.parse(source).getPath() : source))) {
            return read(in);
        }
    }

    /** Finds the movie box among the file's boxes and reads the tracks from it. */
    static PhoneMp4 read(FileChannel in) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(16);
        long position = 0;
        while (position + 8 <= in.size()) {
            header.clear();
            in.read(header, position);
            header.flip();
            long size = header.getInt() & 0xFFFFFFFFL;
            byte[] type = new byte[4];
            header.get(type);
            if (size == 1) {
                size = header.getLong();
            } else if (size == 0) {
                size = in.size() - position;
            }
            if (size < 8) {
                break;
            }
            if ("moov".equals(new String(type, StandardCharsets.ISO_8859_1))) {
                ByteBuffer box = ByteBuffer.allocate((int) size);
                in.read(box, position);
                return new PhoneMp4(new IsoFile(Channels.newChannel(
                        new ByteArrayInputStream(box.array()))).getMovieBox());
            }
            position += size;
        }
        throw new IOException("Not an MP4 file: no movie box");
    }

    private PhoneMp4() {
    }

    private PhoneMp4(MovieBox movie) {
        for (TrackBox box : movie.getBoxes(TrackBox.class)) {
            SampleTableBox table = box.getSampleTableBox();
            AbstractSampleEntry entry = table.getSampleDescriptionBox().getSampleEntry();
            // Only avc1 and mp4a sample entries are known here: any other type makes indexOf give
            // -1 and get throw, whereas the phone's extractor and retriever also read tracks in
            // other codecs.
            String mime = MIMES.get(SAMPLE_ENTRIES.indexOf(entry.getType()));
            MediaFormat format;
            if (entry instanceof VisualSampleEntry) {
                VisualSampleEntry visual = (VisualSampleEntry) entry;
                format = MediaFormat.createVideoFormat(mime, visual.getWidth(),
                        visual.getHeight());
                rotation = 90 * Math.max(0,
                        ROTATIONS.indexOf(box.getTrackHeaderBox().getMatrix()));
            } else {
                AudioSampleEntry audio = (AudioSampleEntry) entry;
                format = MediaFormat.createAudioFormat(mime, (int) audio.getSampleRate(),
                        audio.getChannelCount());
            }
            Track track = new Track(format);
            long timescale = box.getMediaBox().getMediaHeaderBox().getTimescale();
            long time = 0;
            for (long delta : TimeToSampleBox.blowupTimeToSamples(
                    table.getTimeToSampleBox().getEntries())) {
                track.timesUs.add(time * MEDIA_TIMESCALE / timescale);
                time += delta;
            }
            long[] sizes = table.getSampleSizeBox().getSampleSizes();
            long[] chunks = table.getChunkOffsetBox().getChunkOffsets();
            long[] samplesPerChunk = chunks.length == 0 ? chunks
                    : table.getSampleToChunkBox().blowup(chunks.length);
            int sample = 0;
            for (int chunk = 0; chunk < chunks.length; chunk++) {
                long offset = chunks[chunk];
                for (long i = 0; i < samplesPerChunk[chunk]; i++, sample++) {
                    track.sizes.add(sizes[sample]);
                    track.offsets.add(offset);
                    offset += sizes[sample];
                }
            }
            format.setLong(MediaFormat.KEY_DURATION, track.durationUs());
            tracks.add(track);
        }
        AppleGPSCoordinatesBox place = Path.getPath(movie, "udta/\u00A9xyz");
        location = place == null ? null : place.getValue();
    }

    /**
     * Writes an MP4 file: the samples go into the media data box as they come, one chunk each;
     * finish() ends that box and writes the movie box with the index after it.
     */
    static final class Writer {
        private final FileChannel mOut;
        private final long mMediaDataStart;
        private final PhoneMp4 mIndex = new PhoneMp4();
        private final List<Long> mFirstTimesUs = new ArrayList<>();
        private long mSamples;

        Writer(FileChannel out) throws IOException {
            mOut = out;
            new FileTypeBox("isom", 0, Arrays.asList("isom", "mp42")).getBox(out);
            mMediaDataStart = out.position();
            out.write(ByteBuffer.allocate(16));
        }

        synchronized int addTrack(MediaFormat format) {
            // Only AVC video and AAC audio tracks are taken here, and any other mime type throws
            // IllegalArgumentException; the phone's MediaMuxer also takes other formats for MPEG-4
            // output, such as HEVC.
            if (!MIMES.contains(format.getString(MediaFormat.KEY_MIME))) {
                throw new IllegalArgumentException("Unsupported mime type");
            }
            mIndex.tracks.add(new Track(format));
            mFirstTimesUs.add(null);
            return mIndex.tracks.size() - 1;
        }

        void setOrientationHint(int degrees) {
            // Any number of degrees is stored here; the phone's MediaMuxer.setOrientationHint
            // accepts only 0, 90, 180 or 270 and throws IllegalArgumentException otherwise.
            mIndex.rotation = degrees;
        }

        /** The location in the ISO 6709 form that the phone's retriever gives back. */
        void setLocation(float latitude, float longitude) {
            // Neither value is range-checked here; the phone's MediaMuxer.setLocation throws
            // IllegalArgumentException for a latitude outside -90 to 90 or a longitude outside
            // -180 to 180.
            mIndex.location = String.format(Locale.US, "%+08.4f%+09.4f/", latitude, longitude);
        }

        /**
         * The size of the file once finished: what is written, and at most 2 KiB of boxes and
         * 20 bytes of index entries (time, size, offset) per sample that finish() adds.
         */
        synchronized long size() throws IOException {
            return mOut.position() + 2048 + 20L * mSamples;
        }

        synchronized void writeSample(int trackIndex, ByteBuffer data, long timeUs)
                throws IOException {
            Track track = mIndex.tracks.get(trackIndex);
            if (mFirstTimesUs.get(trackIndex) == null) {
                mFirstTimesUs.set(trackIndex, timeUs);
            }
            track.timesUs.add(timeUs - mFirstTimesUs.get(trackIndex));
            track.offsets.add(mOut.position());
            track.sizes.add((long) data.remaining());
            mSamples++;
            mOut.write(data);
        }

        /** Ends the media data box with its size and writes the movie box after it. */
        synchronized void finish() throws IOException {
            long end = mOut.position();
            ByteBuffer header = ByteBuffer.allocate(16);
            header.putInt(1).put("mdat".getBytes(StandardCharsets.ISO_8859_1))
                    .putLong(end - mMediaDataStart).flip();
            mOut.write(header, mMediaDataStart);
            Date now = new Date();
            MovieBox movie = new MovieBox();
            MovieHeaderBox movieHeader = new MovieHeaderBox();
            movieHeader.setCreationTime(now);
            movieHeader.setModificationTime(now);
            movieHeader.setTimescale(MOVIE_TIMESCALE);
            movieHeader.setDuration(mIndex.durationUs() * MOVIE_TIMESCALE / MEDIA_TIMESCALE);
            movieHeader.setNextTrackId(mIndex.tracks.size() + 1);
            movie.addBox(movieHeader);
            for (int i = 0; i < mIndex.tracks.size(); i++) {
                movie.addBox(trackBox(mIndex.tracks.get(i), i + 1, now));
            }
            if (mIndex.location != null) {
                UserDataBox userData = new UserDataBox();
                AppleGPSCoordinatesBox place = new AppleGPSCoordinatesBox();
                place.setValue(mIndex.location);
                userData.addBox(place);
                movie.addBox(userData);
            }
            movie.getBox(mOut);
        }

        private TrackBox trackBox(Track track, int id, Date now) {
            MediaFormat format = track.format;
            TrackHeaderBox header = new TrackHeaderBox();
            header.setTrackId(id);
            header.setCreationTime(now);
            header.setModificationTime(now);
            header.setDuration(track.durationUs() * MOVIE_TIMESCALE / MEDIA_TIMESCALE);
            header.setEnabled(true);
            header.setInMovie(true);
            String mime = format.getString(MediaFormat.KEY_MIME);
            Box entry;
            HandlerBox handler = new HandlerBox();
            if (track.isVideo()) {
                int width = format.getInteger(MediaFormat.KEY_WIDTH);
                int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                header.setWidth(width);
                header.setHeight(height);
                header.setMatrix(ROTATIONS.get(mIndex.rotation / 90 % 4));
                VisualSampleEntry visual = new VisualSampleEntry(
                        SAMPLE_ENTRIES.get(MIMES.indexOf(mime)));
                visual.setWidth(width);
                visual.setHeight(height);
                entry = visual;
                handler.setHandlerType("vide");
            } else {
                header.setVolume(1);
                AudioSampleEntry audio = new AudioSampleEntry(
                        SAMPLE_ENTRIES.get(MIMES.indexOf(mime)));
                audio.setSampleRate(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                audio.setChannelCount(format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                audio.setSampleSize(16);
                entry = audio;
                handler.setHandlerType("soun");
            }
            MediaHeaderBox mediaHeader = new MediaHeaderBox();
            mediaHeader.setCreationTime(now);
            mediaHeader.setModificationTime(now);
            mediaHeader.setTimescale(MEDIA_TIMESCALE);
            mediaHeader.setDuration(track.durationUs());

            SampleDescriptionBox description = new SampleDescriptionBox();
            description.addBox(entry);
            List<TimeToSampleBox.Entry> times = new ArrayList<>();
            for (int i = 0; i < track.timesUs.size(); i++) {
                long delta = i + 1 < track.timesUs.size()
                        ? track.timesUs.get(i + 1) - track.timesUs.get(i)
                        : track.durationUs() - track.timesUs.get(i);
                times.add(new TimeToSampleBox.Entry(1, Math.max(0, delta)));
            }
            TimeToSampleBox timeToSample = new TimeToSampleBox();
            timeToSample.setEntries(times);
            SampleSizeBox sizes = new SampleSizeBox();
            sizes.setSampleSizes(track.sizes.stream().mapToLong(Long::longValue).toArray());
            SampleToChunkBox sampleToChunk = new SampleToChunkBox();
            sampleToChunk.setEntries(Collections.singletonList(
                    new SampleToChunkBox.Entry(1, 1, 1)));
            ChunkOffset64BitBox offsets = new ChunkOffset64BitBox();
            offsets.setChunkOffsets(track.offsets.stream().mapToLong(Long::longValue).toArray());
            SampleTableBox table = new SampleTableBox();
            table.setBoxes(Arrays.asList(description, timeToSample, sampleToChunk, sizes,
                    offsets));

            MediaInformationBox information = new MediaInformationBox();
            information.addBox(table);
            MediaBox media = new MediaBox();
            media.setBoxes(Arrays.asList(mediaHeader, handler, information));
            TrackBox box = new TrackBox();
            box.setBoxes(Arrays.asList(header, media));
            return box;
        }
    }
}
