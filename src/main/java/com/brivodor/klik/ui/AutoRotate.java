package com.brivodor.klik.ui;

/**
 * Interface to implement to rotate views based on device rotation.
 */
public interface AutoRotate {

    /**
     * Handle the screen rotation changes by animating the view to the new rotation.
     * @param newRotation new rotation
     */
    void onScreenRotationChanged(int newRotation);

}
