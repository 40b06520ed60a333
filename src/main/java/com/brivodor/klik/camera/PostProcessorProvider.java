/*
 * Supplies the HDR and portrait post-processors to code that requests them through this interface.
 */
package com.brivodor.klik.camera;

import com.brivodor.klik.HdrProcessor;
import com.brivodor.klik.portrait.PortraitProcessor;

public interface PostProcessorProvider {
    HdrProcessor getHdrProcessor();
    PortraitProcessor getPortraitProcessor();
}
