/*
 * Supplies ViewPager pages, one PanZoomImageView per MediaList item, and tells the listener which
 * view shows the current image. instantiateItem builds and attaches a view and reports it if its
 * position is the list's current one, while setCurrentImage finds an already-built view by its
 * item. mPages holds the live views for that lookup, and destroyItem removes them. getItemPosition
 * maps views back to list indexes, so items that left the list are rebuilt.
 */
package com.brivodor.klik;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.brivodor.klik.mediaprovider.MediaItem;
import com.brivodor.klik.mediaprovider.MediaList;

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {
    private static final String TAG = "KLIK>" + ImagePagerAdapter.class.getSimpleName();
    private static final boolean LOGGING = false;

    private final ArrayList<PanZoomImageView> mPages;
    private final MediaList mMediaProvider;
    private final Listener mListener;
    private BitmapManager mBitmapManager;
    private MainActivity mActivity; // Used to create new PanZoomImageView instances

    private void setCurrentImageView(PanZoomImageView imageView) {
        mListener.onCurrentImageViewChanged(imageView);
    }

    public interface Listener {
        void onCurrentImageViewChanged(PanZoomImageView imageView);
    }

    /**
     * Any null argument makes the constructor throw IllegalArgumentException.
     */
    ImagePagerAdapter(MainActivity activity, MediaList mediaProvider,
                      BitmapManager bitmapManager, Listener listener) {
        mListener = listener;
        if (activity == null || mediaProvider == null || bitmapManager == null || listener == null) {
            throw new IllegalArgumentException("constructor args cannot be null");
        }
        mActivity = activity;
        mMediaProvider = mediaProvider;
        mBitmapManager = bitmapManager;
        mPages = new ArrayList<>();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the view by identity, not equals, so only this exact view leaves mPages;
        // onDestroy runs after the view is detached from the container.
        PanZoomImageView view = (PanZoomImageView) object;
        container.removeView(view);
        view.onDestroy();

        for (int i = 0; i < mPages.size(); i++) {
            if (mPages.get(i) == view) {
                mPages.remove(i);
                break;
            }
        }

        if(LOGGING) Log.v(TAG, "destroyed pager for postition " + position);
    }

    @Override
    public int getCount() {
        return mMediaProvider.getCount();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // For example, an item deleted from the list yields -1, so POSITION_NONE makes ViewPager
        // destroy and re-create that page, while existing items report their new index.
        PanZoomImageView view = (PanZoomImageView) object;
        // If the item isn't found, return POSITION_NONE so that it's repopulated.
        int position = mMediaProvider.getIndexOf(view.getMediaItem());
        return position < 0 ? POSITION_NONE : position;
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The view is added to the container before the listener is told, so the listener always
        // receives a view that is already attached.
        MediaItem item = mMediaProvider.get(position);
        PanZoomImageView view = new PanZoomImageView(mActivity, mBitmapManager, item);
        container.addView(view, new ViewPager.LayoutParams());
        mPages.add(view);

        if(LOGGING) Log.v(TAG, "created pager for postition " + position);

        // Now that the view has been initialized we can perform certain view actions on it
        if (mMediaProvider.getCurrentPosition() == position) {
            setCurrentImageView(view);
        } else if (LOGGING) {
            Log.v(TAG, "listener not notified of new view as it is not the new current image");
        }

        return view;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The page key returned by instantiateItem is the view itself, so an identity comparison
        // is enough.
        return view == object;
    }

    // We only care about the view's "item" so can use it to find the current image view
    public void setCurrentImage(MediaItem newCurrent) {
        // Only pages already instantiated are searched, and the first matching view wins; if none
        // holds the item, nothing is reported here, and instantiateItem reports the view later if
        // its position is the current one.
        for (PanZoomImageView view : mPages) {
            MediaItem item = view.getMediaItem();
            if (item != null && item.equals(newCurrent)) {
                setCurrentImageView(view);
                break;
            }
        }
    }
}
