package com.brivodor.klik;

import java.util.Arrays;

/**
 * Only the first byteCount bytes of buffer are image data; the array may be longer.
 */
public class ImageBytes {
    public byte[] buffer;
    public int byteCount;
    public int imageWidth;
    public int imageHeight;
    public int imageFormat;

    public ImageBytes(byte[] buffer, int byteCount, int imageWidth, int imageHeight, int imageFormat) {
        this.buffer = buffer;
        this.byteCount = byteCount;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.imageFormat = imageFormat;
    }

    // Returns a copy cut to byteCount bytes, or the buffer itself if it is not longer than that
    public byte[] getTrimmedBuffer() {
        // When no trim is needed, the returned array is the same one this object holds.
        return byteCount < buffer.length ? Arrays.copyOf(buffer, byteCount) : buffer;
    }
}
