package com.brivodor.klik.viewer360;

/**
 * Builds the Java interface bridge used to call C++ to write the appropriate mp4 headers for 360 (spherical)
 * video and VR180 scene type. See c++ implementation for details.
 *
 */
public class MetaDataNative {
    static {
        // Loaded once, when the class is first initialized. If the library is missing, this fails
        // with UnsatisfiedLinkError.
        System.loadLibrary("spatialmedia");
    }

    private native int injectMetaData(String inputFile, String outputFile);

    private native int injectMetaDataInPlace(String filename);

    public int inject(String inputFile, String outputFile) {
        // The native result code is returned unchanged.
        return this.injectMetaData(inputFile, outputFile);
    }

    public int injectInPlace(String filename) {
        return this.injectMetaDataInPlace(filename);
    }
}
