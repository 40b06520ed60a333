/*
 * Supplies an ImageSaveDispatcher to code that asks for it through this interface.
 */
package com.brivodor.klik.camera;

import com.brivodor.klik.ImageSaveDispatcher;

public interface ImageSaveDispatcherProvider {
    ImageSaveDispatcher getImageSaveDispatcher();
}
