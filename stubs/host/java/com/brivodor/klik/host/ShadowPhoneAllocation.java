// Stands in for the phone's GPU under Robolectric: the surface IO of RenderScript allocations.
// An IO_OUTPUT allocation sends frames to the surface it is given; an IO_INPUT allocation's
// surface takes camera frames and tells its listener. No pixel is computed.
package com.brivodor.klik.host;

import android.graphics.ImageFormat;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.RSInvalidStateException;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/** The surfaces of USAGE_IO_INPUT and USAGE_IO_OUTPUT allocations. */
@Implements(Allocation.class)
public class ShadowPhoneAllocation {
    @RealObject private Allocation mAllocation;
    private Surface mInputSurface;
    private Surface mOutputSurface;

    @Implementation
    protected synchronized Surface getSurface() {
        checkUsage(Allocation.USAGE_IO_INPUT);
        if (mInputSurface == null) {
            mInputSurface = new PhoneFrame.SinkSurface(mAllocation.getType().getX(),
                    mAllocation.getType().getY(), ImageFormat.YUV_420_888, frame -> {
                        Allocation.OnBufferAvailableListener listener =
                                ReflectionHelpers.getField(mAllocation, "mBufferNotifier");
                        if (listener != null) {
                            listener.onBufferAvailable(mAllocation);
                        }
                        return true;
                    });
        }
        return mInputSurface;
    }

    @Implementation
    protected synchronized void setSurface(Surface surface) {
        checkUsage(Allocation.USAGE_IO_OUTPUT);
        mOutputSurface = surface;
    }

    @Implementation
    protected void ioSend() {
        checkUsage(Allocation.USAGE_IO_OUTPUT);
        Surface target;
        synchronized (this) {
            target = mOutputSurface;
        }
        if (target != null) {
            PhoneFrame.deliver(target, SystemClock.elapsedRealtimeNanos(), null);
        }
    }

    private void checkUsage(int usage) {
        if ((mAllocation.getUsage() & usage) == 0) {
            throw new RSInvalidStateException("Allocation does not have usage " + usage);
        }
    }
}
