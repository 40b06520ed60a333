// Stands in for the phone's camera hardware under Robolectric: the video profiles the phone's
// media_profiles.xml gives its three cameras.
package com.brivodor.klik.host;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;

/**
 * Robolectric's profiles, given the phone's before the first look-up of each run: 720p and
 * 1080p on every camera, 2160p on the rear colour camera, all at 30 fps.
 */
@Implements(CamcorderProfile.class)
public class ShadowPhoneCamcorderProfile extends ShadowCamcorderProfile {

    @Implementation
    protected static boolean hasProfile(int cameraId, int quality) {
        addPhoneProfiles();
        return ShadowCamcorderProfile.hasProfile(cameraId, quality);
    }

    @Implementation
    protected static CamcorderProfile get(int cameraId, int quality) {
        addPhoneProfiles();
        return ShadowCamcorderProfile.get(cameraId, quality);
    }

    private static synchronized void addPhoneProfiles() {
        if (ShadowCamcorderProfile.hasProfile(0, CamcorderProfile.QUALITY_1080P)) {
            return;
        }
        for (int id = 0; id < PhoneCameras.IDS.length; id++) {
            addProfile(id, CamcorderProfile.QUALITY_720P, 1280, 720, 12_000_000);
            addProfile(id, CamcorderProfile.QUALITY_1080P, 1920, 1080, 17_000_000);
            if (id == 0) {
                addProfile(id, CamcorderProfile.QUALITY_2160P, 3840, 2160, 42_000_000);
            }
        }
    }

    private static void addProfile(int id, int quality, int width, int height, int bitRate) {
        addProfile(id, quality, createProfile(30, quality, MediaRecorder.OutputFormat.MPEG_4,
                MediaRecorder.VideoEncoder.H264, bitRate, 30, width, height,
                MediaRecorder.AudioEncoder.AAC, 96_000, 48_000, 2));
    }
}
