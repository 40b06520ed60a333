/*
 * Callbacks for a media list's insertions, modifications, deletions and selection, each given the
 * item and its index.
 */
package com.brivodor.klik.mediaprovider;

public interface MediaListListener {
    void onItemInserted(MediaItem mediaItem, int index);

    void onItemModified(MediaItem mediaItem, int index);

    void onItemDeleted(MediaItem mediaItem, int index);

    void onItemSelected(MediaItem mediaItem, int index);
}
