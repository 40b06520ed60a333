/*
 * Lists the kinds of capture as int constants grouped by IntDef, so lint can check that an int
 * marked @CaptureType holds one of them. INVALID is -1 and the rest run from 0 to 6.
 */
package com.brivodor.klik.camera;

import android.support.annotation.IntDef;

@IntDef({
        CaptureType.NORMAL,
        CaptureType.CLEARSIGHT,
        CaptureType.HDR,
        CaptureType.FLASH,
        CaptureType.SELFIE_FLASH,
        CaptureType.BURST,
        CaptureType.INVALID,
        CaptureType.PORTRAIT
})
public @interface CaptureType {
    int NORMAL = 0x0;
    int CLEARSIGHT = 0x1;
    int HDR = 0x2;
    int FLASH = 0x3;
    int SELFIE_FLASH = 0x4;
    int BURST = 0x5;
    int PORTRAIT = 0x6;
    int INVALID = -0x1;

}
