/*
 * Keeps a synchronized list together with a scan cursor, and shifts that cursor when elements are
 * inserted or removed at or before it, so the cursor stays in step with the changed list.
 */
package com.brivodor.klik.mediaprovider;

import java.util.ArrayList;

public class ScanList<T> {

    private int mScanIndex;
    private ArrayList<T> mElements;

    ScanList() {
        mScanIndex = 0;
        mElements = new ArrayList<>();
    }

    public synchronized boolean add(int index, T element) {
        mElements.add(index, element);
        // The cursor moves only for inserts strictly before it: with cursor 3, inserting at 1
        // makes it 4, while inserting at 3 leaves it at 3. The return value says whether it moved.
        if (mScanIndex > index) {
            ++mScanIndex;
            return true;
        }
        return false;
    }

    public synchronized void advanceIndex() {
        ++mScanIndex;
    }

    public synchronized T get(int index) {
        return mElements.get(index);
    }

    public synchronized int getScanIndex() {
        return mScanIndex;
    }

    public synchronized boolean remove(int elementIndex) {
        mElements.remove(elementIndex);
        // A removal at or before the cursor pulls it back one, clamped at 0: with cursor 3,
        // removing index 3 gives 2, and with cursor 0, removing index 0 stays 0.
        if (mScanIndex >= elementIndex) {
            mScanIndex = Math.max(0, mScanIndex - 1);
            return true;
        }
        return false;
    }

    public synchronized void resetIndex() {
        mScanIndex = 0;
    }

    public synchronized void set(int index, T element) {
        mElements.set(index, element);
    }

    public synchronized int size() {
        return mElements.size();
    }
}
