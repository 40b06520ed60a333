package com.brivodor.klik.mediaprovider;

/**
 * Resolves ID and type when delving into the MediaStore.
 */
class MediaId {
    /**
     * Immutable; both values go unchanged to MediaQueries.getItem.
     */
    private final long mId;
    private final int mType;

    MediaId(long id, int type) {
        mId = id;
        mType = type;
    }

    public long getId() {
        return mId;
    }

    public int getType() {
        return mType;
    }
}
