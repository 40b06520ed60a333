package com.brivodor.klik.mediaprovider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.brivodor.klik.MainActivity;
import com.brivodor.klik.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps two lists ordered newest first. The background list is edited by the worker scan under its
 * own lock. The foreground list is edited only on the UI thread. Every background edit posts the
 * same edit, at the same position, to mForegroundHandler. The foreground list therefore replays
 * background changes in order, but may lag behind them.
 */
public abstract class AbstractMediaProvider implements MediaList {
    private final ScanList<MediaItem> mMediaListBg = new ScanList<>();
    private final List<MediaItem> mMediaListFg = new ArrayList<>();
    private final List<MediaListListener> mListeners = new ArrayList<>();
    private final String mTag;
    private final boolean mLogging;
    /**
     * mIsStale means a scan is wanted. mScanRunning keeps one scan runnable queued at a time.
     * mQuickScan starts true, so only the first item is scanned until a full scan is enabled.
     */
    private final AtomicBoolean mIsStale = new AtomicBoolean(false);
    private final AtomicBoolean mScanRunning = new AtomicBoolean(false);
    private final AtomicBoolean mQuickScan = new AtomicBoolean(true);

    protected final MainActivity mActivity;
    protected final Handler mForegroundHandler;
    /**
     * -1 means nothing selected yet; getCurrentPosition reports it as 0.
     */
    private int mCurrentPosition;

    AbstractMediaProvider(final MainActivity mainActivity, final Handler foregroundHandler,
                            String tag, boolean logging) {
        mActivity = mainActivity;
        mCurrentPosition = -1;
        mForegroundHandler = foregroundHandler;
        mTag = tag;
        mLogging = logging;
    }

    protected abstract Cursor getNewCursor(ContentResolver cr);

    protected abstract void onDestroy();

    /*
     * MediaList interface.
     */

    @Override
    public int getCount() {
        // Foreground size; it can trail the background list until posted edits run.
        return mMediaListFg.size();
    }

    @Override
    public MediaItem get(int index) {
        // An out-of-range index is logged and yields null instead of throwing.
        try {
            return mMediaListFg.get(index);
        } catch (IndexOutOfBoundsException e) {
            Log.e(mTag, "MediaProvider get index of out bounds", e);
        }
        return null;
    }

    @Override
    public int getCurrentPosition() {
        if (mCurrentPosition >= 0) {
            return mCurrentPosition;
        } else {
            return 0;
        }
    }

    @Override
    public void setCurrentPosition(int pos) {
        pos = Utils.clamp(pos, 0, getCount() - 1);

        // Listeners are notified only when the position actually changes.
        if (mCurrentPosition == pos) {
            return;
        }

        if(mLogging) {
            Log.d(mTag, "Current position changed: " + mCurrentPosition + " => " + pos);
        }
        mCurrentPosition = pos;
        for (MediaListListener l : mListeners) {
            l.onItemSelected(getCurrent(), pos);
        }
    }

    @Override
    public void addMediaListListener(MediaListListener l) {
        mListeners.add(l);
    }

    @Override
    public void removeMediaListListener(MediaListListener l) {
        mListeners.remove(l);
    }

    @Override
    public void delete(final MediaItem mi) {
        if (mi == null) {
            return;
        }
        // Only items present in the foreground list can be deleted; pos is their foreground index.
        final int pos = getIndexOf(mi);
        if (pos < 0) {
            return;
        }
        // The id is captured so the worker can confirm pos still holds this item, since a scan may
        // have shifted the list in the meantime.
        final long id = mi.getId();
        mActivity.runInBackground(new MessageRunnable(pos, mi) {
            public void run() {
                ContentResolver cr = mActivity.getContentResolver();
                MediaQueries.delete(cr, mMediaItem);
                synchronized (mMediaListBg) {
                    if (pos < mMediaListBg.size()) {
                        MediaItem currentItem = mMediaListBg.get(pos);
                        if (currentItem != null && currentItem.getId() == id) {
                            deleteItem(pos);
                        }
                    }
                }
            }
        });
    }

    @Override
    public int getIndexOf(MediaItem mi) {
        return mMediaListFg.indexOf(mi);
    }


    /*
     * Manage internal reference data.
     */

    /**
     * Scan MediaStore and update internal reference data.
     * The scan runs in the background so that we don't block the main thread (activity).
     */
    public void scanMediaStore() {
        // Set before trying to start, so a request made while a scan runs is picked up by the
        // running loop instead of starting a second scan.
        mIsStale.set(true);  // Signal update wanted
        if (mScanRunning.compareAndSet(false, true)) {
            mActivity.runInBackground(mUpdateListRunnable);
        }
    }

    /**
     * Update media lists on a thread.
     */
    private final Runnable mUpdateListRunnable = new Runnable() {
        public void run() {
            // Locking on the runnable keeps two runs from executing updateMediaList at once, for
            // example after setQuickScanEnabled clears mScanRunning.
            synchronized (mUpdateListRunnable) {
                updateMediaList();
            }
        }
    };

    /**
     * Update contents of media list.
     */
    private void updateMediaList() {
        // If we reach the end of the while loop and mIsStale is still false, then the update has been
        // successful, and it's no longer necessary to continue scanning.
        do {
            while(mIsStale.compareAndSet(true, false)) {
                // Each pass clears mIsStale first. A scanMediaStore call during the pass sets it
                // again and forces another pass.
                if (mQuickScan.get()) {
                    updateFirstItemFromCursor();
                } else {
                    updateMediaListFromCursor();
                }
            }
            mScanRunning.set(false);
        } while (mIsStale.get() && mScanRunning.compareAndSet(false, true));
    }

    /**
     * Update contents of background media list from Cursor, mirroring changes to the foreground list.
     * This is the body of updateMediaList, e.g. updateMediaList handles the thread/lock and
     * updateMediaListFromCursor does the actual work.
     */
    private void updateMediaListFromCursor() {
        ContentResolver cr = mActivity.getContentResolver();
        Cursor cursor = getNewCursor(cr);
        boolean interrupted = false;
        // Row count taken at the start; after a complete pass, background entries at or beyond
        // the scan index, capped by this count, are removed.
        int numItems = cursor == null ? 0 : cursor.getCount();

        if (cursor != null) {
            // The scan index restarts at 0 and marks the next background position to reconcile.
            mMediaListBg.resetIndex();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // A new request abandons this pass. The outer loop starts a fresh one, and the
                // trailing cleanup is skipped because the list is only partly reconciled.
                if (mIsStale.get()) {
                    interrupted = true;
                    break;
                }

                MediaId mediaId = MediaQueries.getMediaIdFromCursor(cursor);
                boolean moveNext = true;
                synchronized (mMediaListBg) {
                    // Rows with no media id, or whose item cannot be loaded, are skipped without
                    // moving the scan index.
                    if (mediaId != null) {
                        MediaItem mediaItem = getMediaItem(mediaId.getType(), mediaId.getId());
                        int index = mMediaListBg.getScanIndex();
                        if (mediaItem != null) {
                            // After a delete the cursor stays on this row, so the same row is
                            // compared again on the next loop iteration. The delete pulled the
                            // scan index back by one (not below 0); it returns to this slot.
                            moveNext = !updateItem(index, mediaItem);
                            if (moveNext || mMediaListBg.getScanIndex() < index) {
                                mMediaListBg.advanceIndex();
                            }
                        }
                    }
                    if (moveNext) {
                        cursor.moveToNext();
                    }
                }
            }
            cursor.close();
        }

        if (!interrupted) {
            // Now, we remove the extraneous old items not found in MediaStore.
            for (int i = Math.min(numItems, mMediaListBg.getScanIndex()); i < mMediaListBg.size(); ) {
                deleteItem(i);
            }
        }
    }


    /*
     * External routines to alter foreground media list,
     * synchronized with background access.
     */

    /**
     * Add media to foreground list.
     */
    @UiThread
    public void addMediaItem(MediaItem mi) {
        // Find correct sort location based on date created.
        int location = mMediaListFg.size();
        // Inserts before the first older item, so the list stays newest first. Equal dates go
        // after existing items. If no item is older, the new one is appended.
        for (int i = 0; i < mMediaListFg.size(); i++) {
            if (mi.getDateCreated() > mMediaListFg.get(i).getDateCreated()) {
                location = i;
                break;
            }
        }

        if(mLogging) {
            Log.d(mTag, "addMediaItem secure at " + location + " => " + mi);
        }

        addMediaItem(location, mi);
        // A newly added item always becomes the selection.
        setCurrentPosition(location);
    }

    /**
     * Remove media from foreground list.
     */
    @UiThread
    public void removeMediaItem(MediaItem mi) {
        int position = mMediaListFg.indexOf(mi);
        if (position >= 0) {
            removeMediaItem(position);
        }
    }


    /*
     * Private routines to alter foreground media list.
     * In general, these should be synchronized with background access.
     */

    private MediaItem getCurrent() {
        // Since getCurrentPosition maps -1 to 0, an empty list yields null here.
        return getCurrentPosition() < getCount()
                ? get(getCurrentPosition())
                : null;
    }

    @UiThread
    private void addMediaItem(int position, MediaItem mediaItem) {
        boolean setCurrent = false;
        mMediaListFg.add(position, mediaItem);
        if (mLogging) {
            Log.d(mTag, "Inserting at #" + position + "->" + mediaItem);
        }
        // Inserting at or before the selection shifts it so it keeps pointing at the same item.
        // Inserting at 0 or at the selected slot then selects the new item. For example, with
        // current 3, an insert at 1 makes current 4, while an insert at 3 makes current 4 and then
        // reselects 3.
        if (position == 0 || position == mCurrentPosition) {
            setCurrent = true;
        }
        if (position <= mCurrentPosition) {
            mCurrentPosition++;
        }

        for (MediaListListener l : mListeners) {
            l.onItemInserted(mediaItem, position);
        }

        if (setCurrent) {
            setCurrentPosition(position);
        }
    }

    @UiThread
    private void removeMediaItem(int position) {
        MediaItem mediaItem = mMediaListFg.remove(position);
        if (mLogging) {
            Log.d(mTag, "Deleting item at #" + position);
        }
        // Captured before the position is adjusted below.
        boolean notifyChange = position == mCurrentPosition;

        for (MediaListListener l : mListeners) {
            l.onItemDeleted(mediaItem, position);
        }

        // If the deleted media was the current one or was before it, set the correct "current"
        // media and notify the listeners.
        if (position < mCurrentPosition) {
            mCurrentPosition--;
        } else {
            // Removing the selected last item moves the selection to the new last one; an emptied
            // list leaves -1.
            if (mCurrentPosition >= getCount()) {
                mCurrentPosition = getCount() - 1;
            }
            if (notifyChange) {
                for (MediaListListener l : mListeners) {
                    l.onItemSelected(getCurrent(), mCurrentPosition);
                }
            }
        }
    }

    /**
     * Update only the first item of the list from the cursor.
     */
    private void updateFirstItemFromCursor() {
        ContentResolver cr = mActivity.getContentResolver();
        Cursor cursor = getNewCursor(cr);
        MediaId mediaId = null;

        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                mediaId = MediaQueries.getMediaIdFromCursor(cursor);
            }
            if(mediaId != null) {
                MediaItem mediaItem = getMediaItem(mediaId.getType(), mediaId.getId());
                if(mediaItem != null) {
                    updateItem(0, mediaItem);
                }
            }
            cursor.close();
        }
    }

    /**
     * Update item within background list and foreground list.
     * These two routines are synchronized as a pair, to ensure
     * that the lists match.  The synchronization is internal to
     * foreground/background list.
     *
     * @param mediaItem Item to be placed at position.
     * @return True if an item was inserted at or deleted from position, false if not.
     */
    @WorkerThread
    private boolean updateItem(int position, @NonNull MediaItem mediaItem) {
        // Safely determine if there is an item at "position".
        MediaItem currentItem = null;
        // Ids are assumed to descend along the list. For example, with ids 9,7,4 and position 1,
        // id 8 is inserted, id 7 replaces in place, and id 5 deletes the 7.
        boolean isCurrentItem = position >= 0 && position < mMediaListBg.size();

        if (isCurrentItem) {
            currentItem = mMediaListBg.get(position);   // Get current item at position.
        }

        // If we need to insert the new media item at the scanIndex, do so.
        if (currentItem == null || mediaItem.getId() > currentItem.getId()) {
            return addItem(position, mediaItem);

            /**
             * Otherwise, we check whether the new item the same or older. The list we iterate over
             * is ordered from newest to oldest media. If we find that our new media item ID matches
             * one in the list, then the two must represent the same media item. Otherwise, we have
             * already found the equivalent of this media item and thus don't need to alter the list.
             */
        } else if (mediaItem.getId() == currentItem.getId()) {

            // Same media item: replace the item at this position.
            modifyItem(position, mediaItem);
            return false;
            // Otherwise, we know the item in the list is newer than the one we are checking.
            // Thus, we need to delete it from the list and continue comparing other MediaItems in
            // the list against the one we are checking.
        } else if (mediaItem.getId() < currentItem.getId()) {
            return deleteItem(position);
        }

        return false;
    }

    /**
     * Add item to background and foreground list.
     */
    @WorkerThread
    private boolean addItem(final int position, MediaItem mediaItem) {
        // Add to ref list.
        boolean added = mMediaListBg.add(position, mediaItem);

        // Add to ui thread.
        mForegroundHandler.post(new MessageRunnable(position, mediaItem) {
            // Runs later on the foreground handler's thread with the position captured now. Posts
            // run in order, so foreground edits replay background edits in sequence.
            @Override
            public void run() {
                addMediaItem(mPosition, mMediaItem);
            }
        });

        return added;
    }

    /**
     * Modify item in background and in foreground list.
     */
    @WorkerThread
    private void modifyItem(final int position, MediaItem mediaItem) {
        // Modify in ref list.
        mMediaListBg.set(position, mediaItem);

        // Modify on ui thread.
        mForegroundHandler.post(new MessageRunnable(position, mediaItem) {
            @Override
            public void run() {
                modifyMediaItem(mPosition, mMediaItem);
            }
        });
    }

    /**
     * Delete item from background and foreground list.
     */
    @WorkerThread
    private boolean deleteItem(final int position) {
        // Out-of-range positions change nothing and return false.
        if (position < 0 || position >= mMediaListBg.size()) {
            return false;
        }

        // Remove from ref list.
        boolean deleted = mMediaListBg.remove(position);

        // Remove from ui thread.
        mForegroundHandler.post(new MessageRunnable(position, null) {
            // A null item is posted; foreground removal works by position only.
            @Override
            public void run() {
                removeMediaItem(mPosition);
            }
        });

        return deleted;
    }

    /**
     * Modify media in foreground list.
     */
    @UiThread
    private void modifyMediaItem(int position, MediaItem mediaItem) {
        mMediaListFg.set(position, mediaItem);
        for (MediaListListener l : mListeners) {
            l.onItemModified(mediaItem, position);
        }
    }

    /**
     * Switch between scanning only the first item and a full scan.
     *
     * @param quickScan Scan first item in media database.
     */
    public void setQuickScanEnabled(boolean quickScan) {
        // When switch from quick to full scan, need force into scan.
        if (quickScan != mQuickScan.getAndSet(quickScan)) {
            // A mode switch forces a new pass. Clearing mScanRunning lets the next scanMediaStore
            // start a scan even if one is running; the runnable's lock keeps the two from
            // overlapping.
            mIsStale.set(true);
            mScanRunning.set(false);
        }
    }

    /**
     * Convenience routine to get MediaItem associated with specific type and location.
     *
     * @param type MediaList type
     * @param id   MediaStore ID
     * @return MediaItem associated with provided attributes.
     */
    @Nullable
    private MediaItem getMediaItem(int type, long id) {
        // May return null; every caller skips null items.
        return MediaQueries.getItem(type, mActivity.getContentResolver(), id);
    }


    /*
     * MessageRunnable.
     * Carries a position and item for posting list changes.
     * No validity or range checks, so should not be made available outside class.
     */

    private static abstract class MessageRunnable implements Runnable {
        final int mPosition;
        final MediaItem mMediaItem;

        MessageRunnable(int position, MediaItem mediaItem) {
            mPosition = position;
            mMediaItem = mediaItem;
        }

        @Override
        public abstract void run();
    }
}
