package com.brivodor.klik;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivodor.klik.camera.CaptureType;

/**
 * Stores a captured frame including image and frame metadata from capture result.
 */

public class CaptureFrame {

  /**
   * Id of the camera that captured this image
   */
  @NonNull
  private final String cameraId;

  @NonNull
  private final CaptureRequest request;

  @Nullable
  private final SelfClosingImage image;

  @Nullable
  private final TotalCaptureResult captureResult;

  public CaptureFrame(@NonNull String cameraId,
                      @NonNull CaptureRequest request,
                      @Nullable SelfClosingImage image,
                      @Nullable TotalCaptureResult captureResult) {
    this.cameraId = cameraId;
    this.request = request;
    this.image = image;
    this.captureResult = captureResult;
  }

  public void forkImage(String requester) {
    // Does nothing when there is no image; release behaves the same way.
    if (getImage() != null) {
      getImage().fork(requester);
    }
  }

  @NonNull
  public String getCameraId() {
    return cameraId;
  }

  @Nullable
  public TotalCaptureResult getCaptureResult() {
    return captureResult;
  }

  /**
   * {@link com.brivodor.klik.camera.CaptureType}
   */
  @CaptureType
  public int getCaptureType() {
    CaptureRequestTag tag = CaptureRequestTag.getFrom(request);
    // INVALID when the request carries no CaptureRequestTag.
    return tag == null ? CaptureType.INVALID : tag.mCaptureType;
  }

  /**
   * Returns the image timestamp for this frame, otherwise 0.
   */
  public long getFrameTs() {
    // This is the image timestamp, which differs from getSequenceTs, the value tagged on the
    // request.
    return image != null ? image.getTimestamp() : 0L;
  }

  @Nullable
  public SelfClosingImage getImage() {
    return image;
  }

  @NonNull
  public CaptureRequest getRequest() {
    return request;
  }

  /**
   * Returns the timestamp tagged on the capture request.
   */
  public long getSequenceTs() {
    return CaptureRequestTag.getTaggedTimestamp(request);
  }

  public boolean hasImageAndResult() {
    return getImage() != null && getCaptureResult() != null;
  }

  public void releaseImage(String requester) {
    if (getImage() != null) {
      getImage().release(requester);
    }
  }

  /**
   * Converts to SavedFrame, or null if there is no image.
   */
  @Nullable
  public SavedFrame toSavedFrame() {
    // Only the image is required; the capture result may still be null in the SavedFrame.
    return getImage() != null ? new SavedFrame(
        getImage(), getCaptureResult(), getRequest()) : null;
  }
}
