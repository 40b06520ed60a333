package com.brivodor.klik.exif;

import android.support.annotation.NonNull;
import android.util.Log;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.options.SerializeOptions;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Creates XMP metadata and writes it into the XMP (APP1) segment of a JPEG file.
 */
public class XmpUtil {
    private static final String TAG = "KLIK>" + XmpUtil.class.getSimpleName();

    private static final String GOOGLE_PANO_NAMESPACE = "http://ns.google.com/photos/1.0/panorama/";
    private static final String GOOGLE_PANO_PREFIX = "GPano";
    /** An XMP APP1 segment starts with this namespace, NUL-terminated */
    private static final byte[] XMP_HEADER =
            "http://ns.adobe.com/xap/1.0/\0".getBytes(StandardCharsets.US_ASCII);

    private XmpUtil() {
    }

    /**
     * @return empty metadata, with the GPano (photo sphere) namespace registered so its
     * properties can be set
     */
    @NonNull
    public static XMPMeta createXMPMeta() {
        try {
            XMPMetaFactory.getSchemaRegistry().registerNamespace(GOOGLE_PANO_NAMESPACE,
                    GOOGLE_PANO_PREFIX);
        } catch (XMPException e) {
            Log.e(TAG, "Cannot register the GPano namespace", e);
        }
        return XMPMetaFactory.create();
    }

    /**
     * Puts {@code meta} into the JPEG file at {@code path}, replacing any XMP segment it has.
     *
     * @return whether the file was rewritten
     */
    public static boolean writeXMPMeta(@NonNull String path, @NonNull XMPMeta meta) {
        try {
            byte[] xmp = XMPMetaFactory.serializeToBuffer(meta,
                    new SerializeOptions().setUseCompactFormat(true).setOmitPacketWrapper(true));
            byte[] payload = new byte[XMP_HEADER.length + xmp.length];
            System.arraycopy(XMP_HEADER, 0, payload, 0, XMP_HEADER.length);
            System.arraycopy(xmp, 0, payload, XMP_HEADER.length, xmp.length);

            // The whole file is rewritten in memory first, so a bad JPEG leaves it untouched.
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(path)) {
                ExifInterface.replaceApp1Segment(in, jpeg, XMP_HEADER, payload);
            }
            try (OutputStream out = new FileOutputStream(path)) {
                jpeg.writeTo(out);
            }
            return true;
        } catch (XMPException | IOException e) {
            Log.e(TAG, "Cannot write XMP to " + path, e);
            return false;
        }
    }
}
