package com.brivodor.klik;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Queues main and aux camera frames, each forked on add, and pairs them by timestamp. All state,
 * including mAuxFrames, is guarded by the mMainFrames monitor.
 */
public class FrameMatcher {
    public interface Listener {
        /**
         * Notify the listener that a frame has been discarded and its resources released. The
         * frame internal image and result are invalid by the time the callback returns.
         */
        void onFrameDiscarded(CaptureFrame frame, boolean isMain);
    }

    private static final String TAG = "KLIK>" + FrameMatcher.class.getSimpleName();

    /**
     * 10 ms. pollCompleteFramePair pairs frames only when their timestamps differ by at most this.
     */
    private static final long TIMESTAMP_TOLERANCE_NANOS = 10_000_000L;
    private static final String FORK_TAG_ADD_FRAME = "FrameMatcher.addFrame";

    private final static boolean LOGGING = false;

    private final LinkedHashSet<CaptureFrame> mMainFrames, mAuxFrames;
    private Listener mListener;

    public FrameMatcher(int capacity) {
        mMainFrames = new LinkedHashSet<>(capacity);
        mAuxFrames = new LinkedHashSet<>(capacity);
    }

    private void discardFrame(CaptureFrame frame, boolean isMain) {
        if (mListener != null) {
            mListener.onFrameDiscarded(frame, isMain);
        }
        // Released after the callback, so the listener still sees a valid image. This drops the
        // fork taken in addFrame.
        frame.releaseImage(FORK_TAG_ADD_FRAME);
    }

    private long getFrameTsDiff(@NonNull CaptureFrame frame1, @NonNull CaptureFrame frame2) {
        return frame1.getFrameTs() - frame2.getFrameTs();
    }

    @Nullable
    private CaptureFrame[] outputFramePair(@Nullable CaptureFrame mainFrame, @Nullable CaptureFrame auxFrame) {
        if (mainFrame != null && auxFrame != null) {
            // Only the fork taken in addFrame is released. The returned frames are no longer held
            // by this matcher.
            mainFrame.releaseImage(FORK_TAG_ADD_FRAME);
            auxFrame.releaseImage(FORK_TAG_ADD_FRAME);
            return new CaptureFrame[] {mainFrame, auxFrame};
        } else {
            return null;
        }
    }

    public void addFrame(CaptureFrame frame, boolean isMain) {
        // Forked before queuing. Every removal path releases it once under the same tag.
        frame.forkImage(FORK_TAG_ADD_FRAME);
        synchronized (mMainFrames) {
            if (isMain) {
                mMainFrames.add(frame);
            } else {
                mAuxFrames.add(frame);
            }
        }
    }

    /**
     * Remove all the frames and release their resources.
     */
    public void clear() {
        synchronized (mMainFrames) {
            for (CaptureFrame frame : mMainFrames) {
                discardFrame(frame, true);
            }
            for (CaptureFrame frame : mAuxFrames) {
                discardFrame(frame, false);
            }
            mMainFrames.clear();
            mAuxFrames.clear();
        }
    }

    /**
     * Clear all frames and dereference all objects.
     */
    public void close() {
        clear();
        setListener(null);
    }

    /**
     * Get the closest pair of main and auxiliary frames and remove them from the queues. If there
     * are multiple pairs with the same absolute time difference, choose the earliest pair.
     *
     * @return The pair of {@link CaptureFrame} objects: [0] == main frame, [1] == auxiliary frame
     */
    @Nullable
    public CaptureFrame[] getBestCompleteFramePair() {
        synchronized (mMainFrames) {
            long minDiff = Long.MAX_VALUE;
            CaptureFrame closestMainFrame = null;
            CaptureFrame closestAuxFrame = null;

            for (CaptureFrame mainFrame : mMainFrames) {
                if (!mainFrame.hasImageAndResult()) {
                    continue;
                }
                long lastAuxFrameDiff = Long.MAX_VALUE;
                for (CaptureFrame auxFrame : mAuxFrames) {
                    if (!auxFrame.hasImageAndResult()) {
                        continue;
                    }
                    long diff = Math.abs(getFrameTsDiff(mainFrame, auxFrame));

                    // Strict comparison keeps the earliest pair on ties, because iteration follows
                    // insertion order.
                    if (diff < minDiff) {
                        minDiff = diff;
                        closestMainFrame = mainFrame;
                        closestAuxFrame = auxFrame;
                    } else if (diff > lastAuxFrameDiff) {
                        // Since the aux frames are time-ordered and each has a unique ts, the first time
                        // the time diff increases for a main frame, it's known to be the best aux frame
                        // match for the given main frame
                        break;
                    }
                    lastAuxFrameDiff = diff;
                }
            }
            Log.i(TAG, "Closest frame pair has time difference of " + minDiff + " ns");
            // With no complete pair, both frames are null, these removals do nothing, and null is
            // returned.
            mMainFrames.remove(closestMainFrame);
            mAuxFrames.remove(closestAuxFrame);

            return outputFramePair(closestMainFrame, closestAuxFrame);
        }
    }

    /**
     * Get the number of frames corresponding to main or auxiliary camera.
     *
     * @param isMain {@code true} to return main frame count, otherwise aux frame count
     * @return Number of available frames
     */
    public int numFrames(boolean isMain) {
        synchronized (mMainFrames) {
            return isMain ? mMainFrames.size() : mAuxFrames.size();
        }
    }

    /**
     * Get the earliest pair of contiguous, complete main and auxiliary frames from the respectively
     * matching queues, and remove all of the processed frames. (Thus it's safe to close the pipeline
     * because none of the resources will be placed into use.)
     *
     * @param discardPrevious If true, discard prior non-matching frames and report via the listener.
     * @return The pair of {@link CaptureFrame} objects: [0] == main frame, [1] == auxiliary frame
     */
    @Nullable
    public CaptureFrame[] pollCompleteFramePair(boolean discardPrevious) {
        synchronized (mMainFrames) {
            if (mMainFrames.isEmpty() || mAuxFrames.isEmpty()) {
                return null;
            }
            CaptureFrame mainFrame = null;
            CaptureFrame auxFrame = null;
            long absFrameDiff = Long.MAX_VALUE;

            Iterator<CaptureFrame> mainFrameIterator = mMainFrames.iterator();
            Iterator<CaptureFrame> auxFrameIterator = mAuxFrames.iterator();

            while ((mainFrame != null || mainFrameIterator.hasNext()) && (auxFrame != null || auxFrameIterator.hasNext())) {
                if (mainFrame == null) {
                    mainFrame = mainFrameIterator.next();
                }
                if (auxFrame == null) {
                    auxFrame = auxFrameIterator.next();
                }
                long diff = getFrameTsDiff(mainFrame, auxFrame);
                // Short-circuit: absFrameDiff is only assigned when both frames are complete. The
                // logged value is signed, and positive means the main frame is later.
                if (mainFrame.hasImageAndResult() && auxFrame.hasImageAndResult()
                        && Math.abs(absFrameDiff = diff) <= TIMESTAMP_TOLERANCE_NANOS) {
                    Log.i(TAG, "Polled frame pair with main frame " + absFrameDiff + " ns after aux");
                    break;
                }

                // Whichever side is incomplete or earlier moves forward. Example: main at 100 ms
                // and aux at 80 ms gives diff 20 ms, beyond the 10 ms tolerance, so aux advances.
                // An incomplete main with an equal or later aux advances main.
                if (!auxFrame.hasImageAndResult() || diff > 0) {
                    if (discardPrevious) {
                        String reason = !auxFrame.hasImageAndResult() ?
                                "incomplete" : "earlier than main frame by " + diff;
                        Log.i(TAG, "Discarding aux frame because it is " + reason);
                        auxFrameIterator.remove();
                        discardFrame(auxFrame, false);
                    }
                    // Without discardPrevious, skipped frames stay queued and are checked again on
                    // later calls.
                    auxFrame = null;
                } else {
                    if (discardPrevious) {
                        String reason = !mainFrame.hasImageAndResult() ?
                                "incomplete" : "earlier than aux frame by " + diff;
                        Log.i(TAG, "Discarding main frame because it is " + reason);
                        mainFrameIterator.remove();
                        discardFrame(mainFrame, true);
                    }
                    mainFrame = null;
                }
            }

            if (mainFrame != null && auxFrame != null) {
                // The iterators still sit on the matched frames, so remove() drops exactly that
                // pair.
                mainFrameIterator.remove();
                auxFrameIterator.remove();
            } else {
                // One queue ran out without a match. Only frames discarded during the walk have
                // left the queues.
                return null;
            }

            return outputFramePair(mainFrame, auxFrame);
        }
    }

    /**
     * Remove a single frame if available; caller is responsible for releasing the image resources.
     *
     * @param isMain {@code true} to select main frame, otherwise auxiliary frame
     * @return The frame removed from queue; caller is responsible for closing frame or releasing resources
     */
    @Nullable
    public CaptureFrame removeFrame(boolean isMain) {
        synchronized (mMainFrames) {
            Iterator<CaptureFrame> it = isMain ? mMainFrames.iterator() : mAuxFrames.iterator();
            if (!it.hasNext()) {
                return null;
            }
            CaptureFrame frame = it.next();
            // Drops the matcher's fork before handing the frame out.
            frame.releaseImage(FORK_TAG_ADD_FRAME);  // Caller responsible for releasing resources
            it.remove();
            return frame;
        }
    }

    public void setListener(@Nullable Listener listener) {
        mListener = listener;
    }
}
