/*
 * Keeps EXIF tags in one map keyed by tag id and moves them between that map and a JPEG stream.
 * readExif walks the JPEG segments up to the start of scan, parses the first APP1 segment that
 * begins with the Exif header as a TIFF structure, and fills the map from IFD0 and the sub-IFDs
 * its pointer entries lead to. writeExif goes the other way: writeTiff groups the map by IFD,
 * sizes each IFD to work out the sub-IFD offsets, and builds a big-endian structure.
 * replaceApp1Segment then splices that structure into a copy of the JPEG in place of the old EXIF
 * segments. The setTagValue methods pick the TIFF type from the Java value, and readValue and
 * encodeValue use the same value shapes as ExifTag.
 */
package com.brivodor.klik.exif;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

/**
 * Reads and writes the EXIF (APP1) segment of a JPEG: the TIFF structure with IFD0, the Exif
 * sub-IFD and the GPS sub-IFD. The thumbnail IFD is neither read nor written.
 * <p>
 * A tag id holds the IFD in its upper 16 bits and the TIFF tag number in the lower 16 bits.
 */
public class ExifInterface {
    /**
     * These numbers serve twice: as the upper 16 bits of a tag id and as the list index in
     * writeTiff, so they must stay 0, 1 and 2 in this order.
     */
    private static final int IFD_0 = 0;
    private static final int IFD_EXIF = 1;
    private static final int IFD_GPS = 2;

    /**
     * For example TAG_EXPOSURE_TIME is 1 << 16 | 0x829A = 0x1829A, while IFD0 ids equal their bare
     * tag numbers.
     */
    public static final int TAG_IMAGE_WIDTH = IFD_0 << 16 | 0x0100;
    public static final int TAG_IMAGE_LENGTH = IFD_0 << 16 | 0x0101;
    public static final int TAG_MAKE = IFD_0 << 16 | 0x010F;
    public static final int TAG_MODEL = IFD_0 << 16 | 0x0110;
    public static final int TAG_ORIENTATION = IFD_0 << 16 | 0x0112;
    public static final int TAG_DATE_TIME = IFD_0 << 16 | 0x0132;
    public static final int TAG_EXPOSURE_TIME = IFD_EXIF << 16 | 0x829A;
    public static final int TAG_F_NUMBER = IFD_EXIF << 16 | 0x829D;
    public static final int TAG_ISO_SPEED_RATINGS = IFD_EXIF << 16 | 0x8827;
    public static final int TAG_DATE_TIME_ORIGINAL = IFD_EXIF << 16 | 0x9003;
    public static final int TAG_DATE_TIME_DIGITIZED = IFD_EXIF << 16 | 0x9004;
    public static final int TAG_FLASH = IFD_EXIF << 16 | 0x9209;
    public static final int TAG_FOCAL_LENGTH = IFD_EXIF << 16 | 0x920A;
    public static final int TAG_PIXEL_X_DIMENSION = IFD_EXIF << 16 | 0xA002;
    public static final int TAG_PIXEL_Y_DIMENSION = IFD_EXIF << 16 | 0xA003;
    public static final int TAG_WHITE_BALANCE = IFD_EXIF << 16 | 0xA403;
    public static final int TAG_GPS_LATITUDE_REF = IFD_GPS << 16 | 0x0001;
    public static final int TAG_GPS_LATITUDE = IFD_GPS << 16 | 0x0002;
    public static final int TAG_GPS_LONGITUDE_REF = IFD_GPS << 16 | 0x0003;
    public static final int TAG_GPS_LONGITUDE = IFD_GPS << 16 | 0x0004;

    /** IFD0 entries pointing at the Exif and GPS sub-IFDs */
    private static final int EXIF_IFD_POINTER = 0x8769;
    private static final int GPS_IFD_POINTER = 0x8825;

    private static final int MARKER_SOI = 0xFFD8;
    private static final int MARKER_APP0 = 0xFFE0;
    private static final int MARKER_APP1 = 0xFFE1;
    private static final int MARKER_SOS = 0xFFDA;
    private static final int MARKER_EOI = 0xFFD9;
    /** A segment length field covers itself, so a payload holds at most this many bytes */
    private static final int MAX_SEGMENT_PAYLOAD = 0xFFFF - 2;
    /**
     * The TIFF structure starts right after these six bytes, and every offset inside it counts
     * from that start.
     */
    private static final byte[] EXIF_HEADER = {'E', 'x', 'i', 'f', 0, 0};

    /** Component sizes in bytes, indexed by TIFF type; 0 for the types not handled here */
    private static final int[] TYPE_SIZES = {0, 1, 1, 2, 4, 8, 0, 1, 0, 0, 8};

    /**
     * Sorted by tag id, so iteration yields all IFD0 tags, then Exif, then GPS, each group in
     * ascending tag number; writeTiff relies on this order.
     */
    private final TreeMap<Integer, ExifTag> mTags = new TreeMap<>();

    public ExifInterface() {
    }

    public void clearExif() {
        mTags.clear();
    }

    @Nullable
    public ExifTag getTag(int tagId) {
        return mTags.get(tagId);
    }

    public void setTagValue(int tagId, @NonNull String value) {
        mTags.put(tagId, new ExifTag(tagId, ExifTag.TYPE_ASCII, value));
    }

    /** Stored as SHORT when the value fits, LONG otherwise */
    public void setTagValue(int tagId, long value) {
        // For example 4000 is stored as SHORT and 70000 as LONG; a negative value also goes to
        // LONG and is written as its low 32 bits, so -1 reads back as 4294967295.
        short type = value >= 0 && value <= 0xFFFF ? ExifTag.TYPE_SHORT : ExifTag.TYPE_LONG;
        mTags.put(tagId, new ExifTag(tagId, type, new long[]{value}));
    }

    public void setTagValue(int tagId, @NonNull Rational... values) {
        mTags.put(tagId, new ExifTag(tagId, ExifTag.TYPE_RATIONAL, values));
    }

    /**
     * Replaces the tags with those of the EXIF segment of a JPEG stream. A JPEG without one
     * leaves no tags.
     *
     * @throws IOException if the stream is not a JPEG, or its EXIF data is corrupt
     */
    public void readExif(@NonNull InputStream jpeg) throws IOException {
        // Cleared first, so a JPEG without EXIF, or a read that throws, leaves no tags from an
        // earlier read.
        mTags.clear();
        DataInputStream in = new DataInputStream(jpeg);
        if (in.readUnsignedShort() != MARKER_SOI) {
            throw new IOException("Not a JPEG stream");
        }
        int marker;
        // EXIF data sits before the scan, so the search stops at the start of scan or end of image
        // without reading image data.
        while ((marker = readMarker(in)) != MARKER_SOS && marker != MARKER_EOI) {
            byte[] payload = readSegment(in);
            // Other APP1 segments, such as XMP, fail the header check and are skipped.
            if (marker == MARKER_APP1 && startsWith(payload, EXIF_HEADER)) {
                try {
                    // slice() makes index 0 the TIFF header, so IFD offsets index the buffer
                    // directly; the slice starts big-endian, which readTiff keeps for "MM" data.
                    readTiff(ByteBuffer.wrap(payload, EXIF_HEADER.length,
                            payload.length - EXIF_HEADER.length).slice());
                } catch (RuntimeException e) {
                    // Offsets pointing outside the segment
                    mTags.clear();
                    throw new IOException("Corrupt EXIF data", e);
                }
                // Only the first EXIF segment is parsed; the rest of the stream is left unread.
                return;
            }
        }
    }

    /**
     * Copies a JPEG stream to {@code out} with these tags as its EXIF segment, in place of any
     * existing one.
     */
    public void writeExif(@NonNull InputStream jpeg, @NonNull OutputStream out)
            throws IOException {
        // With no tags the payload stays null, so existing EXIF segments are still dropped and
        // none is added.
        byte[] payload = null;
        if (!mTags.isEmpty()) {
            byte[] tiff = writeTiff();
            payload = new byte[EXIF_HEADER.length + tiff.length];
            System.arraycopy(EXIF_HEADER, 0, payload, 0, EXIF_HEADER.length);
            System.arraycopy(tiff, 0, payload, EXIF_HEADER.length, tiff.length);
        }
        replaceApp1Segment(jpeg, out, EXIF_HEADER, payload);
    }

    private void readTiff(ByteBuffer tiff) throws IOException {
        // "II" means little-endian; "MM" keeps the buffer's default big-endian order.
        short byteOrder = tiff.getShort(0);
        if (byteOrder == 0x4949) {
            tiff.order(ByteOrder.LITTLE_ENDIAN);
        } else if (byteOrder != 0x4D4D) {
            throw new IOException("Bad TIFF byte order");
        }
        if (tiff.getShort(2) != 42) {
            throw new IOException("Bad TIFF header");
        }
        // Bytes 4 to 7 of the header hold the IFD0 offset.
        readIfd(tiff, tiff.getInt(4), IFD_0);
    }

    private void readIfd(ByteBuffer tiff, int offset, int ifd) throws IOException {
        // Entry count is unsigned 16-bit; each entry is tag(2), type(2), count(4), then a value or
        // value offset(4).
        int entries = tiff.getShort(offset) & 0xFFFF;
        for (int i = 0; i < entries; i++) {
            int entry = offset + 2 + 12 * i;
            int tag = tiff.getShort(entry) & 0xFFFF;
            short type = tiff.getShort(entry + 2);
            // Masked so counts above 2^31 stay positive and are caught by the size check.
            long count = tiff.getInt(entry + 4) & 0xFFFFFFFFL;
            // Pointer entries are followed only in IFD0 and are not stored as tags; writeTiff
            // recreates them from which sub-IFDs hold tags.
            if (ifd == IFD_0 && tag == EXIF_IFD_POINTER) {
                readIfd(tiff, tiff.getInt(entry + 8), IFD_EXIF);
            } else if (ifd == IFD_0 && tag == GPS_IFD_POINTER) {
                readIfd(tiff, tiff.getInt(entry + 8), IFD_GPS);
            } else if (type > 0 && type < TYPE_SIZES.length && TYPE_SIZES[type] > 0) {
                long size = TYPE_SIZES[type] * count;
                // Rejects counts that cannot fit in the segment before any array is allocated; it
                // also keeps count within int range for the cast below.
                if (size > tiff.limit()) {
                    throw new IOException("Bad EXIF entry size");
                }
                // Values of up to 4 bytes sit in the entry itself
                int pos = size > 4 ? tiff.getInt(entry + 8) : entry + 8;
                int tagId = ifd << 16 | tag;
                mTags.put(tagId, new ExifTag(tagId, type, readValue(tiff, type, (int) count, pos)));
            }
        }
    }

    /**
     * ASCII reads count bytes and cuts at the first NUL, so a count of 6 holding "ABCDE" and a NUL
     * gives "ABCDE". RATIONAL masks both 32-bit halves to unsigned, so 0xFFFFFFFF becomes
     * 4294967295, while SRATIONAL keeps it as -1. SHORT, LONG and the one-byte types are all read
     * unsigned.
     */
    private static Object readValue(ByteBuffer tiff, short type, int count, int pos) {
        switch (type) {
            case ExifTag.TYPE_ASCII: {
                byte[] chars = new byte[count];
                for (int i = 0; i < count; i++) {
                    chars[i] = tiff.get(pos + i);
                }
                String s = new String(chars, StandardCharsets.US_ASCII);
                int nul = s.indexOf(0);
                return nul >= 0 ? s.substring(0, nul) : s;
            }
            case ExifTag.TYPE_RATIONAL:
            case ExifTag.TYPE_SRATIONAL: {
                Rational[] values = new Rational[count];
                for (int i = 0; i < count; i++) {
                    long num = tiff.getInt(pos + 8 * i);
                    long den = tiff.getInt(pos + 8 * i + 4);
                    values[i] = type == ExifTag.TYPE_RATIONAL ?
                            new Rational(num & 0xFFFFFFFFL, den & 0xFFFFFFFFL) :
                            new Rational(num, den);
                }
                return values;
            }
            default: {
                long[] values = new long[count];
                for (int i = 0; i < count; i++) {
                    values[i] = type == ExifTag.TYPE_SHORT ? tiff.getShort(pos + 2 * i) & 0xFFFF
                            : type == ExifTag.TYPE_LONG ? tiff.getInt(pos + 4 * i) & 0xFFFFFFFFL
                            : tiff.get(pos + i) & 0xFF;
                }
                return values;
            }
        }
    }

    /** @return a big-endian TIFF structure holding IFD0 and the non-empty sub-IFDs */
    private byte[] writeTiff() {
        // One list per IFD; a tag id whose upper bits are not 0, 1 or 2 makes the get below throw.
        List<List<ExifTag>> ifds = new ArrayList<>();
        for (int i = IFD_0; i <= IFD_GPS; i++) {
            ifds.add(new ArrayList<ExifTag>());
        }
        for (ExifTag tag : mTags.values()) {
            ifds.get(tag.mTagId >>> 16).add(tag);
        }
        // The sub-IFD offsets follow from the sizes of the IFDs before them
        int offset = 8 + getIfdSize(ifds.get(IFD_0).size()
                + (ifds.get(IFD_EXIF).isEmpty() ? 0 : 1)
                + (ifds.get(IFD_GPS).isEmpty() ? 0 : 1), ifds.get(IFD_0));
        // IFD0 is sized with room for the pointer entries that are only added below. Example: IFD0
        // with a 4-character Make (5 bytes with NUL, padded to 6) and a SHORT Orientation, plus
        // one Exif tag, has 3 entries: 2 + 36 + 4 + 6 = 48, so the Exif IFD starts at 8 + 48 = 56.
        if (!ifds.get(IFD_EXIF).isEmpty()) {
            ifds.get(IFD_0).add(new ExifTag(EXIF_IFD_POINTER, ExifTag.TYPE_LONG,
                    new long[]{offset}));
            offset += getIfdSize(ifds.get(IFD_EXIF).size(), ifds.get(IFD_EXIF));
        }
        if (!ifds.get(IFD_GPS).isEmpty()) {
            ifds.get(IFD_0).add(new ExifTag(GPS_IFD_POINTER, ExifTag.TYPE_LONG,
                    new long[]{offset}));
            offset += getIfdSize(ifds.get(IFD_GPS).size(), ifds.get(IFD_GPS));
        }
        // Entries must be in ascending tag number order
        Collections.sort(ifds.get(IFD_0), new Comparator<ExifTag>() {
            @Override
            public int compare(ExifTag a, ExifTag b) {
                // Only IFD0 needs sorting because the appended pointer entries may outrank its
                // other tags; the sub-IFD lists already come in order from the map.
                return Integer.compare(a.mTagId & 0xFFFF, b.mTagId & 0xFFFF);
            }
        });

        // Sized to the summed IFD sizes, so getIfdSize and writeIfd must agree on the layout or
        // the puts overflow or the pointer offsets go wrong.
        ByteBuffer tiff = ByteBuffer.allocate(offset).order(ByteOrder.BIG_ENDIAN);
        // "MM" byte order, the 42 magic, and IFD0 right after this 8-byte header.
        tiff.putShort((short) 0x4D4D).putShort((short) 42).putInt(8);
        // IFDs are written back to back in the same order their sizes were summed, which makes the
        // precomputed pointer offsets land on their starts.
        for (List<ExifTag> ifd : ifds) {
            if (!ifd.isEmpty()) {
                writeIfd(tiff, ifd);
            }
        }
        return tiff.array();
    }

    /** @return the bytes taken by an IFD of {@code entries} entries and the values of tags */
    private static int getIfdSize(int entries, List<ExifTag> tags) {
        // Count field, 12 bytes per entry and the 4-byte next-IFD link, plus each value over 4
        // bytes padded to even length; a 5-byte string adds 6.
        int size = 2 + 12 * entries + 4;
        for (ExifTag tag : tags) {
            int valueSize = encodeValue(tag).length;
            if (valueSize > 4) {
                size += valueSize + (valueSize & 1);
            }
        }
        return size;
    }

    /** Writes an IFD at the buffer position, followed by the values that do not fit an entry */
    private static void writeIfd(ByteBuffer tiff, List<ExifTag> tags) {
        // Absolute TIFF offset of the value area, which starts right after this IFD's next-IFD
        // link.
        int dataOffset = tiff.position() + 2 + 12 * tags.size() + 4;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        tiff.putShort((short) tags.size());
        for (ExifTag tag : tags) {
            byte[] value = encodeValue(tag);
            // The short cast keeps only the tag number and drops the IFD bits of the id.
            tiff.putShort((short) tag.mTagId).putShort(tag.mType).putInt(tag.getComponentCount());
            if (value.length <= 4) {
                // Inline values are left-justified and zero-padded to the 4-byte field.
                tiff.put(value).put(new byte[4 - value.length]);
            } else {
                tiff.putInt(dataOffset + data.size());
                data.write(value, 0, value.length);
                // Values start on a word boundary
                if ((value.length & 1) != 0) {
                    data.write(0);
                }
            }
        }
        // No next IFD
        tiff.putInt(0);
        // Leaves the buffer position at the end of the value area, where the next IFD starts.
        tiff.put(data.toByteArray());
    }

    private static byte[] encodeValue(ExifTag tag) {
        if (tag.mValue instanceof String) {
            byte[] chars = ((String) tag.mValue).getBytes(StandardCharsets.US_ASCII);
            // Terminated by a NUL
            byte[] value = new byte[chars.length + 1];
            System.arraycopy(chars, 0, value, 0, chars.length);
            return value;
        }
        // Size is the component size times the count, matching the count written in the entry.
        ByteBuffer value = ByteBuffer.allocate(TYPE_SIZES[tag.mType] * tag.getComponentCount());
        if (tag.mValue instanceof Rational[]) {
            for (Rational r : (Rational[]) tag.mValue) {
                // Only the low 32 bits are written, so unsigned numerators and denominators up to
                // 4294967295 round-trip through readValue.
                value.putInt((int) r.mNumerator).putInt((int) r.mDenominator);
            }
        } else {
            for (long v : (long[]) tag.mValue) {
                if (tag.mType == ExifTag.TYPE_SHORT) {
                    value.putShort((short) v);
                } else if (tag.mType == ExifTag.TYPE_LONG) {
                    value.putInt((int) v);
                } else {
                    // BYTE and UNDEFINED take one byte per value.
                    value.put((byte) v);
                }
            }
        }
        return value.array();
    }

    /**
     * Copies a JPEG stream, dropping the APP1 segments whose payload starts with {@code header}.
     * A new APP1 {@code payload}, if any, goes after the leading APP0/APP1 segments. Everything
     * from the start of scan on is copied unchanged.
     */
    static void replaceApp1Segment(@NonNull InputStream jpeg, @NonNull OutputStream out,
            @NonNull byte[] header, @Nullable byte[] payload) throws IOException {
        // A segment length field is 16 bits, so a larger payload could not be written.
        if (payload != null && payload.length > MAX_SEGMENT_PAYLOAD) {
            throw new IOException("APP1 segment too large: " + payload.length);
        }
        DataInputStream in = new DataInputStream(jpeg);
        if (in.readUnsignedShort() != MARKER_SOI) {
            throw new IOException("Not a JPEG stream");
        }
        DataOutputStream dataOut = new DataOutputStream(out);
        // The input SOI was consumed by the check above, so it is written out again.
        dataOut.writeShort(MARKER_SOI);
        while (true) {
            int marker = readMarker(in);
            // The new segment goes in front of the first marker that is not APP0 or APP1, which
            // places it after the leading run of those segments, or right before the scan if there
            // is no other segment.
            if (payload != null && marker != MARKER_APP0 && marker != MARKER_APP1) {
                writeSegment(dataOut, MARKER_APP1, payload);
                payload = null;
            }
            // Only the marker is written here; the scan header and image data that follow it are
            // copied raw by the loop below.
            if (marker == MARKER_SOS || marker == MARKER_EOI) {
                dataOut.writeShort(marker);
                break;
            }
            byte[] segment = readSegment(in);
            // Every APP1 segment that starts with header is dropped, not just the first.
            if (marker != MARKER_APP1 || !startsWith(segment, header)) {
                writeSegment(dataOut, marker, segment);
            }
        }
        byte[] buffer = new byte[8192];
        int read;
        // Copies to the end of the stream; a stream that ends before the start of scan makes the
        // reads above throw EOFException.
        while ((read = in.read(buffer)) > 0) {
            dataOut.write(buffer, 0, read);
        }
        // The output is flushed but not closed; the caller owns it.
        dataOut.flush();
    }

    /** @return the next marker, skipping fill bytes */
    private static int readMarker(DataInputStream in) throws IOException {
        // Example: the bytes FF FF E1 are one fill byte and the marker 0xFFE1.
        if (in.readUnsignedByte() != 0xFF) {
            throw new IOException("JPEG marker expected");
        }
        int marker;
        do {
            marker = in.readUnsignedByte();
        } while (marker == 0xFF);
        return 0xFF00 | marker;
    }

    private static byte[] readSegment(DataInputStream in) throws IOException {
        int length = in.readUnsignedShort();
        // The length counts its own two bytes, so 2 means an empty payload.
        if (length < 2) {
            throw new IOException("Bad JPEG segment length");
        }
        byte[] payload = new byte[length - 2];
        in.readFully(payload);
        return payload;
    }

    private static void writeSegment(DataOutputStream out, int marker, byte[] payload)
            throws IOException {
        out.writeShort(marker);
        // Adds the two bytes of the length field itself, mirroring readSegment.
        out.writeShort(payload.length + 2);
        out.write(payload);
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        // Data shorter than the prefix cannot match.
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }
}
