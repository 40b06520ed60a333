/*
 * Shows the camera roll as a full-size image pager above a thumbnail strip, with a toolbar for
 * delete with undo, info, edit and share, and a few sub-modes layered over it. attach inflates a
 * layout chosen by display rotation, wires both adapters to the camera roll media provider and
 * registers a list listener that keeps them in step with inserts, deletes, edits and selections.
 * Page changes write the position back to the provider, whose current position drives the
 * thumbnail highlight and the start position after re-attach. setMode tears down the old sub-mode
 * before building the new one, and mMode plus mMediaItem are the state every handler reads. attach
 * must run before any other callback, since the views are only created there.
 */
package com.brivodor.klik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brivodor.klik.mediaprovider.AbstractMediaProvider;
import com.brivodor.klik.mediaprovider.MediaItem;
import com.brivodor.klik.mediaprovider.MediaListListener;
import com.brivodor.klik.mediaprovider.MediaProviderManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Acts as one Ui mode and also supplies NFC Beam URIs for the item currently shown.
 */
public class CameraRollUiMode implements Ui.UiMode, NfcAdapter.CreateBeamUrisCallback {

    private static final String TAG = "KLIK>" + CameraRollUiMode.class.getSimpleName();
    private static final boolean LOGGING = false;

    /**
     * Sub-states of this mode; mMode holds exactly one and setMode moves between them.
     */
    private static final int MODE_DEFAULT = 0;
    private static final int MODE_NOMEDIA = 1;
    private static final int MODE_SHARE = 2;
    private static final int MODE_INFO = 3;

    /**
     * Request code passed to startActivityForResult when launching an editor from onEditClicked.
     */
    public static final int EDIT_REQUEST = 12345;

    /**
     * Source-retained IntDef, so the check is lint-only and the values stay plain ints at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({MODE_DEFAULT, MODE_NOMEDIA, MODE_SHARE, MODE_INFO})
    @interface Mode {
    }

    /**
     * These five are resolved once in the constructor and shared by every attach/detach cycle.
     */
    private final MainActivity mActivity;
    private final Ui mUi;
    private final AbstractMediaProvider mMediaProvider;
    private final String mGalleryPackage;
    private final BitmapManager mBitmapManager;

    /**
     * Starts at default; setMode reads the previous value here to know which overlay to tear down.
     */
    private @Mode int mMode = MODE_DEFAULT;
    /**
     * Kept so onDisplayRotationChanged can rebuild the layout into the same container.
     */
    private ViewGroup mContainerView;

    /**
     * All view fields below are null until the first attach and are replaced on every re-attach.
     */
    private FrameLayout mRoot;
    private FrameLayout m360HeaderContainer;
    private RecyclerView mThumbList;
    private View mCameraRoll;
    private View mNoMediaView;
    private ThumbnailRecyclerAdapter mThumbnailRecyclerAdapter;
    private ImagePager mImagePager;
    private ImagePagerAdapter mImagePagerAdapter;
    /**
     * The pager page that currently receives mListener; the old one is detached and deactivated
     * when the page changes.
     */
    private PanZoomImageView mCurrentImageView;
    private View mInfoRoot;

    /**
     * Inflated once on first use and then re-added to and removed from mRoot as needed.
     */
    private View mUndoBar;

    /**
     * Item on the current page; null before attach and after detach, and read by the toolbar,
     * share, edit, info and Beam paths.
     */
    private MediaItem mMediaItem;

    private View mToolbar;
    private View mButtonDelete;
    private View mButtonEdit;
    private View mButtonShare;

    /**
     * The provider and bitmap manager come from the activity's Ui, while switchToMode calls go
     * through the ui argument.
     */
    CameraRollUiMode(MainActivity activity, Ui ui) {
        mActivity = activity;
        mGalleryPackage = mActivity.getString(R.string.gallery_package);
        mMediaProvider = mActivity.getUi().getMediaProviderManager().getCameraRollProvider();
        mBitmapManager = mActivity.getUi().getBitmapManager();
        mUi = ui;
    }

    /**
     * Returns true when some activity can handle the intent; otherwise opens a market details page
     * for the gallery package and returns false. Reassigning the parameter only changes the local
     * copy, so the caller's intent is left unchanged.
     */
    private boolean checkGooglePhotosIntent(Intent intent) {
        if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
            return true;
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + mGalleryPackage));
            mActivity.startActivity(intent);
            return false;
        }
    }

    /**
     * Shows the toolbar and sets button visibility from the launch type; only the buttons named in
     * a case are changed, so others keep whatever visibility they had. Edit is hidden when there
     * is no item or when the item is 360.
     */
    private void configureToolbar() {
        mToolbar.setVisibility(View.VISIBLE);

        switch (mActivity.getLaunchConfig().getLaunchType()) {
            case 0:
            case 1:
            case 6:
            case 7:
            case 9:
                mButtonEdit.setVisibility(mMediaItem != null && !mMediaItem.is360() ? View.VISIBLE : View.GONE);
                mButtonDelete.setVisibility(View.VISIBLE);
                break;
            case 4:
            case 8:
                mButtonEdit.setVisibility(View.GONE);
                mButtonShare.setVisibility(View.GONE);
                break;
            case 2:
            case 3:
            case 5:
                // These launch types are rejected outright, so attaching this mode under them
                // fails on the first toolbar configuration.
                throw new IllegalStateException(
                        "CameraRollUi should not be initialized in this mode" +
                        mActivity.getLaunchConfig().toString());
        }
    }

    private void dismissUndoBar() {
        mRoot.removeView(mUndoBar);
    }

    /**
     * Treats both sideways rotations as landscape; used for the thumbnail strip orientation and
     * the info layout.
     */
    private boolean isLandscape() {
        final int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_270) {
            // seascape
            return true;
        } else if (rotation == Surface.ROTATION_90) {
            // landscape
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the gallery app's main activity, or its market page when nothing resolves.
     */
    private void launchGridView() {
        Analytics.logTap(KlikEvent.Tap.GOOGLE_PHOTOS_CLICKED);
        Intent intent = new Intent();
        intent.setPackage(mGalleryPackage);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_APP_GALLERY);
        if (checkGooglePhotosIntent(intent)) {
            mActivity.startActivity(intent);
        }
    }

    /**
     * Videos go to a trim action typed as mp4 with no package set, while images use ACTION_EDIT
     * restricted to the gallery package; both pass through the resolve check before starting for a
     * result.
     */
    private void onEditClicked() {
        Analytics.logTap(KlikEvent.Tap.EDIT_CLICKED);
        Intent intent = new Intent();
        if (mMediaItem.isVideo()) {
            intent.setAction("com.android.camera.action.TRIM");
            intent.setDataAndType(mMediaItem.getUri(), "video/mp4");
        } else {
            intent.setAction(Intent.ACTION_EDIT);
            intent.setData(mMediaItem.getUri());
            intent.setPackage(mGalleryPackage);
        }
        if (checkGooglePhotosIntent(intent)) {
            mActivity.startActivityForResult(intent, EDIT_REQUEST);
        }
    }

    /**
     * The listener is removed first so provider callbacks no longer reach views that are about to
     * be dropped; clearing the pager adapter releases its pages.
     */
    private void removeLayout(final ViewGroup container) {
        mMediaProvider.removeMediaListListener(mMediaListListener);
        mImagePager.setAdapter(null);
        if (mUndoBar != null) {
            mRoot.removeView(mUndoBar);
        }
        container.removeView(mRoot);
    }

    /**
     * Compared by reference, so the toolbar is only reconfigured when a different item object
     * arrives.
     */
    private void setMediaItem(MediaItem mediaItem) {
        if (mMediaItem != mediaItem) {
            mMediaItem = mediaItem;
            configureToolbar();
        }
    }

    private void setMode(@Mode int mode) {
        setMode(mode, true);
    }

    /**
     * With transition true, a request for the current mode is ignored and the old mode's overlay
     * is torn down first. With transition false, nothing is torn down and the mode is rebuilt on
     * fresh views: after a rotation in info mode, the new root gets a new info view while the old
     * one leaves with the discarded layout.
     */
    private void setMode(@Mode int mode, boolean transition) {

        if (transition && mode == mMode) {
            return;
        }

        boolean fadeAllowed = true;

        if (transition) {

            switch (mMode) {
                case MODE_DEFAULT:
                    // nothing to remove
                    break;
                case MODE_SHARE:
                    mButtonShare.setSelected(false);
                    break;
                case MODE_INFO:
                    if (mInfoRoot != null) {
                        mRoot.removeView(mInfoRoot);
                        mInfoRoot = null;
                    }
                    break;
                case MODE_NOMEDIA:
                    m360HeaderContainer.setVisibility(View.GONE);
                    mRoot.removeView(mNoMediaView);
                    mNoMediaView = null;
                    break;
            }
        }

        switch (mode) {
            case MODE_DEFAULT:
                configureToolbar();
                mImagePager.setVisibility(View.VISIBLE);
                mCameraRoll.setVisibility(View.VISIBLE);
                break;
            case MODE_SHARE:
                mButtonShare.setSelected(true);
                mImagePager.setVisibility(View.VISIBLE);
                // The chooser is started only when share is entered from another mode, so
                // re-applying share after a rotation does not reopen it.
                if (mMode != mode) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, mMediaItem.getUri());
                    shareIntent.setType(mMediaItem.getMimeType());
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mActivity.startActivity(Intent.createChooser(shareIntent, mActivity.getString(R.string.action_share)));
                }
                break;
            case MODE_NOMEDIA:
                fadeAllowed = false;
                mImagePager.setVisibility(View.GONE);
                mCameraRoll.setVisibility(View.GONE);
                mToolbar.setVisibility(View.GONE);
                // Inflating with mRoot as parent attaches the layout and returns mRoot, so the
                // nomedia view is looked up there to allow removing it later.
                View emptyContainer = LayoutInflater.from(mRoot.getContext()).inflate(R.layout.nomedia, mRoot);
                mNoMediaView = emptyContainer.findViewById(R.id.nomedia);
                break;
            case MODE_INFO:
                fadeAllowed = false;
                // The info view is built for the current orientation and covers the whole root.
                mInfoRoot = InfoView.createInfoView(mActivity, mRoot, mMediaItem, isLandscape());
                mRoot.addView(mInfoRoot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                break;
        }
        // Set only after both switches, so the teardown switch above still sees the previous mode.
        mMode = mode;
        Utils.pushUnder(mActivity, fadeAllowed);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showUndoBar() {
        // A bar that already has a parent is showing, so returning here avoids adding it twice.
        if (mUndoBar == null) {
            mUndoBar = mActivity.getLayoutInflater().inflate(R.layout.undo_bar, mRoot, false);
        } else if (mUndoBar.getParent() != null) {
            return;
        }

        final int rightInset;
        // In landscape the right padding equals the space from the toolbar's left edge to the
        // root's right edge, for example root width 1920 and toolbar left 1700 give 220 px, which
        // keeps the bar's content clear of the toolbar.
        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rightInset = mRoot.getWidth() - mToolbar.getLeft();
        } else {
            rightInset = 0;
        }

        mUndoBar.setPadding(0, 0, rightInset, 0);

        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Added as the last child so it draws above the pager and toolbar.
        mRoot.addView(mUndoBar, mRoot.getChildCount(), layoutParams);

        mUndoBar.findViewById(R.id.actionUndo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Undo goes through the provider manager, and the bar is then removed.
                mActivity.getUi().getMediaProviderManager().undoDelete();
                dismissUndoBar();
            }
        });

        // Any touch on the bar dismisses it, and returning false leaves the event unconsumed.
        mUndoBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismissUndoBar();
                return false;
            }
        });
    }

    /**
     * Secure launches never scan. Otherwise quick scan is turned off before a full media store
     * scan, and detach and onPause turn it back on.
     */
    private void startFullScan() {
        if (mActivity.getLaunchConfig().isSecureLaunchConfig()) {
            return;
        }

        mMediaProvider.setQuickScanEnabled(false);
        mMediaProvider.scanMediaStore();
    }

    @Override
    public void attach(ViewGroup container, Object data) {
        Log.i(TAG, "attach called");

        mContainerView = container;

        // Called with fade allowed before the layout is built; setMode later passes false for the
        // no-media and info modes.
        Utils.pushUnder(mActivity, true);

        final int layoutId;
        // One layout per rotation; any other value leaves layoutId at -1.
        switch (mUi.getDisplayRotation()) {
            case Surface.ROTATION_0:
                layoutId = R.layout.camera_roll;
                break;
            case Surface.ROTATION_90:
                layoutId = R.layout.camera_roll_landscape;
                break;
            case Surface.ROTATION_180:
                layoutId = R.layout.camera_roll_reversed;
                break;
            case Surface.ROTATION_270:
                layoutId = R.layout.camera_roll_seascape;
                break;
            default:
                layoutId = -1;
                break;
        }

        // Inflated without attaching, so all wiring finishes before the root is added to the
        // container at the end.
        mRoot = (FrameLayout) mActivity.getLayoutInflater().inflate(layoutId, container, false);
        m360HeaderContainer = (FrameLayout) mRoot.findViewById(R.id.cameraRollOverlay);
        m360HeaderContainer.setVisibility(View.GONE);
        // 360 camera roll header
        ImageView viewExplore = (ImageView) mRoot.findViewById(R.id.avd_tinyplanet_camera_roll);
        viewExplore.setOnClickListener(mOnClickListener);

        mCameraRoll = mRoot.findViewById(R.id.cameraRoll);

        final View buttonLaunch = mRoot.findViewById(R.id.buttonLaunchGrid);
        // In a secure launch the grid button is hidden and gets no click handler.
        if (mActivity.getLaunchConfig().isSecureLaunchConfig()) {
            buttonLaunch.setVisibility(View.GONE);
        } else {
            buttonLaunch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchGridView();
                }
            });
        }

        mThumbList = (RecyclerView) mRoot.findViewById(R.id.recyclerView);
        mThumbList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        // The strip runs vertically in either landscape rotation and horizontally otherwise.
        layoutManager.setOrientation(isLandscape() ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL);
        mThumbList.setLayoutManager(layoutManager);
        mThumbnailRecyclerAdapter = new ThumbnailRecyclerAdapter(mMediaProvider, mBitmapManager);
        mThumbList.setAdapter(mThumbnailRecyclerAdapter);

        // Disable blinking of thumbnails on notifyItemChanged
        ((SimpleItemAnimator) mThumbList.getItemAnimator()).setSupportsChangeAnimations(false);

        // The decoration sets no offsets and is used only to mark each child selected when its
        // adapter position equals the provider's current position. Calls to
        // invalidateItemDecorations force this to run again after the selection changes.
        mThumbList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                view.setSelected(mMediaProvider.getCurrentPosition() == parent.getChildAdapterPosition(view));
            }
        });

        mImagePager = (ImagePager) mRoot.findViewById(R.id.imagePager);
        mImagePager.setPageMargin(mActivity.getResources().getDimensionPixelSize(R.dimen.image_pager_margin));
        mImagePager.addOnPageChangeListener(mPageChangeListener);
        mImagePager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(@NonNull View view, float v) {
            }
        });
        // The 360 header is toggled on every callback, even for the same view. For a new view, the
        // old one is deactivated and loses its listener, and pager swiping is masked while the new
        // view has pan/zoom active.
        mImagePagerAdapter = new ImagePagerAdapter(mActivity, mMediaProvider, mBitmapManager, new ImagePagerAdapter.Listener() {
            @Override
            public void onCurrentImageViewChanged(PanZoomImageView view) {
                // toggle 360 overlay gesture hint
                if (view.getMediaItem().is360()) {
                    m360HeaderContainer.setVisibility(View.VISIBLE);
                } else {
                    m360HeaderContainer.setVisibility(View.GONE);
                }
                if (mCurrentImageView == view) {
                    // same view
                    return;
                }
                if (mCurrentImageView != null) {
                    mCurrentImageView.setListener(null);
                    mCurrentImageView.setActive(false);
                }
                mCurrentImageView = view;
                setMediaItem(mCurrentImageView.getMediaItem());
                mImagePager.setMaskTouchEvents(mCurrentImageView.isPanZoomActive());
                mCurrentImageView.setListener(mListener);
                mCurrentImageView.setActive(true);
            }
        });
        mImagePager.setAdapter(mImagePagerAdapter);

        mToolbar = mRoot.findViewById(R.id.main_toolbar);
        mButtonDelete = mToolbar.findViewById(R.id.buttonDelete);
        mButtonDelete.setOnClickListener(mOnClickListener);
        mToolbar.findViewById(R.id.buttonInfo).setOnClickListener(mOnClickListener);
        mButtonEdit = mToolbar.findViewById(R.id.buttonEdit);
        mButtonEdit.setOnClickListener(mOnClickListener);
        mButtonShare = mToolbar.findViewById(R.id.buttonShare);
        mButtonShare.setOnClickListener(mOnClickListener);

        mMediaProvider.addMediaListListener(mMediaListListener);

        // An empty provider goes straight to no-media mode.
        if (mMediaProvider.getCount() == 0) {
            setMode(MODE_NOMEDIA);
        } else {
            // The start position is the index of the passed MediaItem when it is found, otherwise
            // the provider's current position; a negative index counts as not found.
            int position = -1;
            if (data != null) {
                MediaItem item = (MediaItem) data;
                position = mMediaProvider.getIndexOf(item);
            }
            if (position < 0) {
                position = mMediaProvider.getCurrentPosition();
            }
            setMediaItem(mMediaProvider.get(position));
            mThumbList.invalidateItemDecorations();
            mThumbList.scrollToPosition(position);
            mImagePager.setCurrentItem(position);
            mImagePagerAdapter.setCurrentImage(mMediaItem);
            // ViewPager does not report a selection when the current item is already 0, so the
            // listener is called directly to store position 0 in the provider.
            if (position == 0) {
                mPageChangeListener.onPageSelected(0);
            }
        }

        container.addView(mRoot);

        startFullScan();
    }

    @Override
    public Uri[] createBeamUris(NfcEvent nfcEvent) {
        if (mMediaItem != null) {
            return new Uri[] {mMediaItem.getShareableUri(mActivity)};
        }
        return null;
    }

    @Override
    public void detach(ViewGroup container) {
        // Returns to default first so share, info or no-media overlays are torn down while their
        // views still exist; removeLayout then drops the root.
        setMode(MODE_DEFAULT);

        removeLayout(container);
        mMediaItem = null;

        if (mCurrentImageView != null) {
            mCurrentImageView.setActive(false);
        }

        // Re-enables the quick scan that startFullScan turned off, except in secure launches.
        if (!mActivity.getLaunchConfig().isSecureLaunchConfig()) {
            mMediaProvider.setQuickScanEnabled(true);
        }
    }

    /**
     * Only logs the outcome; no state is changed here.
     */
    public void handleEditResult(int resultCode, Uri uri) {
        if (resultCode == Activity.RESULT_OK) {
            Log.i(TAG, "edit result ok for " + uri);
        } else {
            Log.i(TAG, "result code not ok for " + uri);
        }
    }

    @Override
    public boolean onBackPressed() {

        // Back is consumed to reset an active pan/zoom or to leave share or info mode; in no-media
        // mode, or in default mode with no pan/zoom active, it is not consumed.
        switch (mMode) {
            case MODE_DEFAULT:
                if (mCurrentImageView != null && mCurrentImageView.isPanZoomActive()) {
                    mCurrentImageView.reset();
                    return true;
                }
                return false;
            case MODE_SHARE:
                setMode(MODE_DEFAULT);
                return true;
            case MODE_INFO:
                setMode(MODE_DEFAULT);
                return true;
        }

        return false;
    }

    @Override
    public void onDisplayRotationChanged(int rotation) {
        // Rebuilds everything for the new rotation: attach runs with no data, so it starts from
        // the provider's current position, and the current mode is then re-applied without
        // teardown.
        removeLayout(mContainerView);
        mRoot = null;
        attach(mContainerView, null);
        setMode(mMode, false);
    }

    @Override
    public void onPause() {
        // The root stays visible while sharing and is hidden on any other pause; quick scan is
        // re-enabled unless the launch is secure.
        if (mMode != MODE_SHARE) {
            mRoot.setVisibility(View.GONE);
        }

        if (!mActivity.getLaunchConfig().isSecureLaunchConfig()) {
            mMediaProvider.setQuickScanEnabled(true);
        }
    }

    @Override
    public void onResume() {
        mRoot.setVisibility(View.VISIBLE);
        // kinda just a fail safe. if we came back and we are about to show share mode, just go to default mode
        if (mMode == MODE_SHARE) {
            setMode(MODE_DEFAULT);
        }
        startFullScan();
    }

    /**
     * No action; layout changes are handled in onDisplayRotationChanged.
     */
    @Override
    public void onScreenRotationChanged(int rotation) {

    }

    /**
     * A tap on the active image opens the current item in 360 mode when it is a 360 item and in
     * video mode otherwise, without the perspective transition. Pan/zoom changes mask pager swipes
     * while active.
     */
    private final PanZoomImageView.Listener mListener = new PanZoomImageView.Listener() {
        @Override
        public void onClick() {
            int targetMode = mMediaItem.is360() ? Ui.MODE_360 : Ui.MODE_VIDEO;
            mMediaItem.mTransitionPerspectiveOnItemClick = false;
            mUi.switchToMode(targetMode, mMediaItem);
        }

        @Override
        public void onPanZoomStateChanged(boolean active) {
            mImagePager.setMaskTouchEvents(active);
        }
    };

    /**
     * The target mode is computed from mMediaItem before the switch, so every click here requires
     * a current item.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final int targetMode = mMediaItem.is360() ? Ui.MODE_360 : Ui.MODE_VIDEO;
            switch (v.getId()) {
                case R.id.avd_tinyplanet_camera_roll:
                    // The 360 header opens the item with the perspective transition flag set.
                    mMediaItem.mTransitionPerspectiveOnItemClick = true;
                    mUi.switchToMode(targetMode, mMediaItem);
                    break;
                case R.id.reset_orientation_camera_roll:
                    mMediaItem.mTransitionPerspectiveOnItemClick = false;
                    mUi.switchToMode(targetMode, mMediaItem);
                    break;
                case R.id.buttonDelete:
                    // The delete result arrives through mDeleteListener, which shows the undo bar.
                    mActivity.getUi().getMediaProviderManager().deleteWithUndo(mMediaItem, mDeleteListener);
                    break;
                case R.id.buttonInfo:
                    setMode(MODE_INFO);
                    break;
                case R.id.buttonEdit:
                    onEditClicked();
                    break;
                case R.id.buttonShare:
                    Analytics.logTap(KlikEvent.Tap.SHARE_CLICKED);
                    // The share button toggles between share and default.
                    setMode(mMode != MODE_SHARE ? MODE_SHARE : MODE_DEFAULT);
                    break;
            }
        }
    };

    /**
     * Keeps both adapters in step with the provider: the strip gets precise notifications, while
     * the pager adapter is fully refreshed. Deleting the last item switches to no-media mode, and
     * an insert while empty returns to default.
     */
    private final MediaListListener mMediaListListener = new MediaListListener() {
        @Override
        public void onItemDeleted(MediaItem item, int index) {
            mThumbnailRecyclerAdapter.notifyItemRemoved(index);
            mImagePagerAdapter.notifyDataSetChanged();
            if (mMediaProvider.getCount() == 0) {
                setMode(MODE_NOMEDIA);
            }
        }

        @Override
        public void onItemInserted(MediaItem item, int index) {
            mImagePagerAdapter.notifyDataSetChanged();
            mThumbnailRecyclerAdapter.notifyItemInserted(index);
            if (mMode == MODE_NOMEDIA) {
                setMode(MODE_DEFAULT);
            }
        }

        @Override
        public void onItemModified(MediaItem item, int index) {
            mImagePagerAdapter.notifyDataSetChanged();
            mThumbnailRecyclerAdapter.notifyItemChanged(index, item);
        }

        @Override
        public void onItemSelected(final MediaItem item, final int position) {
            // A null selection is ignored; otherwise the strip, pager and adapter are moved to the
            // position and any share or info overlay is closed.
            if (item == null) {
                return;
            }

            mThumbList.invalidateItemDecorations();
            mThumbList.scrollToPosition(position);
            mImagePager.setCurrentItem(position);
            mImagePagerAdapter.setCurrentImage(item);
            setMode(MODE_DEFAULT);
        }
    };

    private final MediaProviderManager.DeleteListener mDeleteListener = new MediaProviderManager.DeleteListener() {
        @Override
        public void onDeleted(boolean success) {
            // The undo bar appears only after a successful delete.
            if (success) {
                showUndoBar();
            }
        }
    };

    /**
     * The only place the pager writes the current position back to the provider, which the
     * thumbnail highlight and re-attach rely on.
     */
    private final ViewPager.SimpleOnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            mMediaProvider.setCurrentPosition(position);
        }
    };
}
