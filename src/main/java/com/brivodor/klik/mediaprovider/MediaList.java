/*
 * Contract for a position-indexed list of MediaItems with a current position, MediaListListener
 * registration, lookup by item and deletion.
 */
package com.brivodor.klik.mediaprovider;

public interface MediaList {
    void setCurrentPosition(int position);

    int getCurrentPosition();

    void addMediaListListener(MediaListListener mediaListListener);

    void removeMediaListListener(MediaListListener mediaListListener);

    int getCount();

    MediaItem get(int position);
    int getIndexOf(MediaItem item);

    void delete(MediaItem mediaItem);
}
