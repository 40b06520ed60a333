/*
 * Gives camera code the Android Handlers for background, processing, saving and camera-callback
 * work, plus the display-assist HandlerThread.
 */
package com.brivodor.klik.camera;

import android.os.Handler;
import android.os.HandlerThread;

public interface HandlerProvider {
    Handler getBackgroundHandler();

    Handler getProcessingHandler();

    Handler getSaverHandler();

    Handler getCameraCallbackHandler();

    HandlerThread getDisplayAssistThread();
}
