/*
 * Adapts a MediaList to a RecyclerView of thumbnails. Binding tags each item's root view with the
 * item it now shows, sets an overlay and, for videos, a duration label, then asks BitmapManager
 * for the thumbnail with the holder as consumer. When a bitmap comes back, the holder shows it
 * only if the tag still names that item and recycles it otherwise, so stale loads never paint a
 * reused row. Clicking a row sets the list's current position, and item ids double as stable
 * RecyclerView ids.
 */
package com.brivodor.klik;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivodor.klik.mediaprovider.MediaItem;
import com.brivodor.klik.mediaprovider.MediaList;

class ThumbnailRecyclerAdapter extends RecyclerView.Adapter<ThumbnailRecyclerAdapter.ThumbnailViewHolder> {
    private final MediaList mMediaProvider;
    private BitmapManager mBitmapManager;

    ThumbnailRecyclerAdapter(MediaList provider, BitmapManager manager) {
        // Both collaborators are used on every bind, so they are rejected up front rather than
        // failing later inside a layout pass.
        if (provider == null || manager == null) {
            throw new IllegalArgumentException("constructor args must not be null");
        }
        mBitmapManager = manager;
        mMediaProvider = provider;
        // Stable ids rely on getItemId returning the MediaItem id, so ids must be unique across
        // the list.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return mMediaProvider.getCount();
    }

    @Override
    public long getItemId(int position) {
        final MediaItem item = mMediaProvider.get(position);
        if (item == null) {
            // A position with no item reports NO_ID instead of inventing an id.
            return RecyclerView.NO_ID;
        }
        return item.getId();
    }

    @Override
    public void onBindViewHolder(final ThumbnailViewHolder holder, int position) {
        final MediaItem item = mMediaProvider.get(position);
        // A missing item leaves the holder untouched, including its old tag, so it still accepts
        // the bitmap of the item it showed before.
        if (item == null) {
            return;
        }
        final View root = holder.mRoot;
        final TextView textView = holder.mTextView;

        // The tag records which item this holder is showing now. onBitmapAvailable compares
        // against it to detect bitmaps that arrive after the holder was rebound. A holder that
        // moves to another item drops the old item's thumbnail until the new one arrives.
        Object shown = root.getTag();
        if (!(shown instanceof MediaItem) || ((MediaItem) shown).getId() != item.getId()) {
            holder.mImageView.setImageDrawable(null);
        }
        root.setTag(item);

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time from the holder, not captured at bind time,
                // so it stays correct after items move.
                mMediaProvider.setCurrentPosition(holder.getAdapterPosition());
            }
        });

        // Videos get a video overlay, 360 or plain, and a formatted length label.
        if (item.isVideo()) {
            root.setForeground(root.getContext().getDrawable(
                    item.is360() ? R.drawable.video_overlay_360_thumb : R.drawable.video_overlay_thumb));
            long millis = item.getVideoLengthMs();
            String formatted = Utils.getFormattedDuration(root.getContext(), millis);
            textView.setText(formatted);
            textView.setVisibility(View.VISIBLE);
        } else {
            root.setForeground(root.getContext().getDrawable(
                    item.is360() ? R.drawable.image_overlay_360_thumb : R.drawable.selection_state_fg));
            // The label is cleared and hidden so a holder reused from a video row shows no stale
            // duration.
            textView.setText(null);
            textView.setVisibility(View.GONE);
        }

        // The holder is the consumer, and the bitmap returns through its onBitmapAvailable, which
        // checks against the tag set above.
        mBitmapManager.getThumbnail(item, holder);
    }

    @Override
    public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_thumbnail, parent, false);
        return new ThumbnailViewHolder(itemView);
    }

    public static class ThumbnailViewHolder extends RecyclerView.ViewHolder implements
            BitmapManager.BitmapConsumer {
        private final View mRoot;
        private final ImageView mImageView;
        private final TextView mTextView;

        private ThumbnailViewHolder(final View root) {
            super(root);
            mRoot = root;
            mImageView = itemView.findViewById(R.id.imageView);
            mTextView = itemView.findViewById(R.id.textView);
        }

        @Override
        public void onBitmapAvailable(Bitmap bm, final MediaItem item) {
            // Matches with MediaItem.equals against the current tag. A match shows the bitmap
            // rotated by the item's orientation in degrees.
            if (item.equals(mRoot.getTag())) {
                mImageView.setImageBitmap(bm);
                mImageView.setRotation(item.getOrientation());
            } else {
                // No longer in view, recycle the bitmap
                bm.recycle();
            }
        }

        /**
         * On failure the image keeps whatever it had; after a rebind to a new item that is empty,
         * since binding cleared it.
         */
        @Override
        public void onBitmapLoadFailed(MediaItem item) {
            // Do nothing
        }
    }
}
