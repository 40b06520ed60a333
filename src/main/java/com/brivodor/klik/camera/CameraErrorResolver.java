/*
 * Translates a camera error code into a state error code, and that state code into a string
 * resource for the message. Callers run getStateErrorCode first and pass its result to
 * resolveCameraErrorMessage.
 */
package com.brivodor.klik.camera;

import android.support.annotation.StringRes;
import android.util.SparseIntArray;

import com.brivodor.klik.R;

public class CameraErrorResolver {

    public @interface StateErrorCode {
    }

    /**
     * Keys are state error codes as returned by getStateErrorCode, not raw camera codes.
     */
    private static SparseIntArray CAMERA_ERROR_CODE_TO_MSG = new SparseIntArray();

    static {
        CAMERA_ERROR_CODE_TO_MSG.put(1, R.string.error_camera_in_use);
        CAMERA_ERROR_CODE_TO_MSG.put(2, R.string.error_max_cameras_in_use);
        CAMERA_ERROR_CODE_TO_MSG.put(3, R.string.error_camera_disabled);
        CAMERA_ERROR_CODE_TO_MSG.put(4, R.string.error_camera_fatal_error);
        CAMERA_ERROR_CODE_TO_MSG.put(5, R.string.error_camera_service_fatal_error);
    }

    private CameraErrorResolver() {}

    @StateErrorCode
    public static int getStateErrorCode(int cameraErrorCode) {
        // Codes outside 1 to 5 fall to the default and map to 4, the same as input 3. For example,
        // input 4 returns 1, which the table resolves to error_camera_in_use.
        switch (cameraErrorCode) {
            case 1:
                return 3;
            case 2:
                return 5;
            case 3:
                return 4;
            case 4:
                return 1;
            case 5:
                return 2;
            default:
                return 4;
        }
    }

    @StringRes
    public static int resolveCameraErrorMessage(@StateErrorCode int errorCode) {
        // Returns -1 for any code without a table entry.
        return CAMERA_ERROR_CODE_TO_MSG.get(errorCode, -1);
    }
}
