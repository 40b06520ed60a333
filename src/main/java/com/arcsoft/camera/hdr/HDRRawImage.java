/*
 * Gives the HDR engine its own name for the refocus raw-image wrapper, with nothing added.
 */
package com.arcsoft.camera.hdr;

import com.arcsoft.dualcam.refocus.RefocusRawImage;
import com.brivodor.klik.SelfClosingImage;

@SuppressWarnings({"unused", "WeakerAccess"})
public class HDRRawImage extends RefocusRawImage
{
  public HDRRawImage(SelfClosingImage image)
  {
    super(image);
  }
}
