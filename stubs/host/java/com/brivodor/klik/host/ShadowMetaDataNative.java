// Robolectric stand-in for the spherical-video metadata library libspatialmedia (natives of
// com.brivodor.klik.viewer360.MetaDataNative). No MP4 box is written.
package com.brivodor.klik.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/** Injection succeeds (0) for an existing file and fails (-1) otherwise. */
@Implements(className = "com.brivodor.klik.viewer360.MetaDataNative", isInAndroidSdk = false)
public class ShadowMetaDataNative {

    @Implementation
    protected int injectMetaDataInPlace(String filename) {
        return filename != null && new File(filename).isFile() ? 0 : -1;
    }
}
