/*
 * Shared base for the camera mode UIs. It keeps a rounded thumbnail of the newest camera-roll item
 * current by fetching bitmaps through BitmapManager and reacting to media list, image save and
 * thumbnail callbacks. It also drives a timed info bar, switches the shutter and toolbar between
 * normal and capture-timer states, and ends the activity when a still-only launch intent has been
 * served. Subclasses must inflate mCameraRoot and call initBasicUi before the view-touching
 * methods run. Listeners are registered in onActive, through attach or onResume, and removed in
 * onInactive, through detach or onPause.
 */
package com.brivodor.klik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.CallSuper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.WorkerThread;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivodor.klik.mediaprovider.MediaItem;
import com.brivodor.klik.mediaprovider.MediaList;
import com.brivodor.klik.mediaprovider.MediaListListener;
import com.brivodor.klik.ui.AutoRotateDurationView;
import com.brivodor.klik.ui.AutoRotateFrameLayout;
import com.brivodor.klik.ui.ModeSelector;

import java.util.ArrayList;
import java.util.List;

/**
 * Common UI operations shared across the different camera mode Uis.
 */
public abstract class CameraUiBase implements BitmapManager.BitmapConsumer, MediaListListener,
    CaptureTimerCoordinator.TimerListener, ShutterButton.ShutterListener,
    ImageSaver.Listener {

  private static final String TAG = "KLIK>" + CameraUiBase
      .class.getSimpleName();
  private static final boolean LOGGING = false;

  /**
   * Timestamp of the thumbnail now shown; -1 means none, so the next non-null bitmap with any
   * timestamp of zero or more is accepted.
   */
  private long mThumbnailTS = -1;

  final MainActivity mMain;
  final Ui mUi;
  @Nullable final MediaList mMediaProvider;
  final BitmapManager mBitmapManager;
  final ImageSaveDispatcher mImageSaveDispatcher;
  private final int mThumbnailSizePx;
  private final int mThumbnailCornerSizePx;
  ImageView mRecordButton;
  ImageView mSnapshotShutter;
  ImageView mThumbnailView;
  ModeSelector mModeSelector;
  AutoRotateDurationView mDurationView;
  LinearLayout mToolbarView;
  AutoRotateFrameLayout mCameraRoot;
  ShutterButton mShutter;
  PreviewOverlayView mPreviewOverlay;
  TextView mZoomIndicator;
  View mSwitchToVideo;
  View mSwitchToStill;
  private TextView mInfoBarView;
  /**
   * SystemClock.elapsedRealtime value until which a timed info bar message is held; untimed
   * messages arriving before it are dropped.
   */
  private long mInfoBarHoldTS;
  private Handler mHandler;
  private final CaptureTimerCoordinator mCaptureTimerCoordinator;

  /**
   * Kept as one instance so removeCallbacks can cancel the exact runnable that showInfoBar
   * scheduled.
   */
  private Runnable mInfoBarHider = new Runnable() {
    @Override
    public void run() {
      hideInfoBar();
    }
  };

  /**
   * @param activity activity used as the primary UI context
   * @param parent   wrapper UI for common operations
   */
  CameraUiBase(Activity activity, Ui parent) {
    // The activity must be a MainActivity, or this cast throws ClassCastException.
    mMain = (MainActivity) activity;
    mUi = parent;
    // May be null, in which case onActive and getLatestThumbnail skip all thumbnail loading.
    mMediaProvider = mMain.getUi().getMediaProviderManager().getCameraRollProvider();
    mBitmapManager = mMain.getUi().getBitmapManager();
    mImageSaveDispatcher = mMain.getImageSaveDispatcher();
    mThumbnailSizePx = getThumbnailSize(mMain);
    mThumbnailCornerSizePx = mMain.getResources().getDimensionPixelSize(R.dimen.camera_thumbnail_corner);
    // Bound to the main looper so work posted from worker-thread callbacks touches views on the UI
    // thread.
    mHandler = new Handler(Looper.getMainLooper());
    mCaptureTimerCoordinator = new CaptureTimerCoordinator(activity);
    // Timer start, cancel and end events come back to this object and switch the shutter UI.
    mCaptureTimerCoordinator.setTimerListener(this);
  }


  /**
   * Position 0 is treated as the newest item; the bitmap is delivered later through this object's
   * onBitmapAvailable.
   */
  private void getLatestThumbnail() {
    if (mMediaProvider != null) {
      mBitmapManager.getThumbnail(mMediaProvider.get(0), this);
    }
  }

  public static int getThumbnailSize(@NonNull Context context) {
    return context.getResources().getDimensionPixelSize(R.dimen.camera_latest_thumbnail_size);
  }

  /**
   * Frees the bitmap behind the current rounded drawable before it is replaced; drawables of other
   * types are left untouched.
   */
  private void recycleThumbnailBitmap() {
    if (mThumbnailView == null) {
      Log.w(TAG, "No thumbnail view available, unable to recycle");
      return;
    }

    Drawable mThumbnailDrawable = mThumbnailView.getDrawable();

    if (mThumbnailDrawable instanceof RoundedBitmapDrawable) {
      Bitmap mThumbnailBitmap = ((RoundedBitmapDrawable) mThumbnailDrawable).getBitmap();
      if (mThumbnailBitmap != null && !mThumbnailBitmap.isRecycled()) {
        mThumbnailView.setImageDrawable(null); // Unset the drawable so we dont try to draw a bitmap while recycling
        mThumbnailBitmap.recycle();
      } else {
        Log.w(TAG, "Unable to recycle bitmap, target unavailable or already recycled");
      }
    }
  }


  /**
   * Undoes onCaptureTimerStarted; the thumbnail reappears only if it still has a drawable.
   */
  private void resetCaptureTimerUi() {
    mShutter.setImageResource(R.drawable.shutter_button);
    mShutter.setShowSwitcher(true);
    mShutter.setSelected(false); // resets cross fading state
    mShutter.setRenderOverlay(true); // re-enable overlay rendering
    mToolbarView.setVisibility(View.VISIBLE);
    showThumbnail();
  }

  /**
   * Activates the mode, then maps volume keys to the shutter: a long press acts as a shutter long
   * press and key up as a release, and returning true consumes the key.
   */
  @CallSuper
  public void attach(ViewGroup parent, Object savedState) {
    Log.i(TAG, "Attaching camera UiMode");
    onActive();

    mMain.setVolumeKeyListener(new MainActivity.VolumeKeyListener() {
      @Override
      public boolean onVolumeKeyLongPress(int keyCode, KeyEvent event) {
        onShutterLongPressed();
        return true;
      }

      @Override
      public boolean onVolumeKeyUp(int keyCode, KeyEvent event) {
        onShutterReleased();
        return true;
      }
    });
  }

  /**
   * Clearing the volume listener stops volume keys from triggering capture once this mode's root
   * view is removed.
   */
  @CallSuper
  public void detach(ViewGroup parent) {
    Log.i(TAG, "Detaching camera UiMode");
    onInactive(); // just in case
    parent.removeView(mCameraRoot);
    mMain.setVolumeKeyListener(null);
  }

  @NonNull
  protected CaptureTimerCoordinator getCaptureTimerCoordinator() {
    return mCaptureTimerCoordinator;
  }

  int getThumbnailSizePx() {
    return mThumbnailSizePx;
  }

  /**
   * The pending timed hide is cancelled even when the bar is already hidden; mInfoBarHoldTS is
   * left as is, so untimed messages stay suppressed until that time passes.
   */
  void hideInfoBar() {
    // ok if check and set isn't atomic, last write wins
    if (mInfoBarView.getVisibility() == View.VISIBLE) {
      mMain.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mInfoBarView.setVisibility(View.GONE);
        }
      });
    }
    mHandler.removeCallbacks(mInfoBarHider);
  }

  void hideModeSelector() {
    mModeSelector.setVisibility(View.GONE);
  }

  void hideThumbnail() {
    mThumbnailView.setVisibility(View.INVISIBLE);
  }

  /**
   * Requires mCameraRoot to be inflated already; every lookup below searches inside it.
   */
  protected void initBasicUi() {
    mPreviewOverlay = (PreviewOverlayView) mCameraRoot.findViewById(R.id.preview_overlay);
    mZoomIndicator = (TextView) mCameraRoot.findViewById(R.id.zoom_indicator);
    mShutter = (ShutterButton) mCameraRoot.findViewById(R.id.shutter_button);
    mInfoBarView = (TextView) mCameraRoot.findViewById(R.id.camera_info_bar);
    mToolbarView = (LinearLayout) mCameraRoot.findViewById(R.id.toolbar);
    mDurationView = (AutoRotateDurationView) mCameraRoot.findViewById(R.id.recording_length);
    mThumbnailView = (ImageView) mCameraRoot.findViewById(R.id.toolbar_thumbnail);
    mRecordButton = (ImageView) mCameraRoot.findViewById(R.id.record_button);
    mSnapshotShutter = (ImageView) mCameraRoot.findViewById(R.id.snapshot_shutter);
    mModeSelector = (ModeSelector) mCameraRoot.findViewById(R.id.mode_list);
    mSwitchToVideo = mCameraRoot.findViewById(R.id.switch_video);
    mSwitchToStill = mCameraRoot.findViewById(R.id.switch_still);

    ImageView timerIcon = (ImageView) mToolbarView.findViewById(R.id.slot5);
    // The toolbar icon in slot5 is handed to the coordinator, which owns its timer display.
    mCaptureTimerCoordinator.setTimerIconView(timerIcon);

    ((LinearLayout.LayoutParams) mToolbarView
        .findViewById(R.id.camera_notch_spacer)
        .getLayoutParams()).width = Utils.getCameraNotchSize(mMain.getResources());
    // Sizes the toolbar to the screen height left under a width-based 16:9 area, using integer
    // division.
    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mToolbarView.getLayoutParams();
    Point size = new Point();
    mMain.getWindowManager().getDefaultDisplay().getRealSize(size);
    // The toolbar fills the screen height left below a 16:9 area.
    int difference = size.y - ((size.x * 16) / 9);
    // Example: a 1080 x 2340 display gives 1080 * 16 / 9 = 1920, so the toolbar is 2340 - 1920 =
    // 420 px; a 1080 x 1920 display gives 0.
    layoutParams.height = difference;
  }

  @CallSuper
  public void onActive() {
    // Resetting the timestamp lets the freshly fetched thumbnail replace whatever was shown, even
    // if it is older.
    mThumbnailTS = -1;
    // Listening starts only once the root view exists, since the callbacks update the thumbnail
    // view.
    if (mCameraRoot != null && mMediaProvider != null) {
      mMediaProvider.addMediaListListener(this);
      if (mMediaProvider.getCount() == 0) {
        // set empty thumbnail
        onBitmapAvailable(null, null);
      } else {
        getLatestThumbnail();
      }
    }
    LaunchConfig config = mMain.getLaunchConfig();
    // A null launch config means a normal launch: not still-only and no target Uri.
    mImageSaveDispatcher.setStillOnly(config != null && config.isStillOnlyIntent());
    mImageSaveDispatcher.setUri(config == null ? null : config.getUri());
    // The save listener is added on every activation and removed in onInactive, so onImageSaved
    // and onThumbnailAvailable fire only while active.
    mImageSaveDispatcher.addImageSaveListener(this);
  }

  @Override
  public void onBitmapAvailable(Bitmap bitmap, MediaItem item) {
    // Rotation is applied only when both bitmap and item exist; the empty-list call passes nulls
    // and the current time, and updateThumbnail then clears the view.
    bitmap = item != null && bitmap != null ? Utils.rotateBitmap(bitmap, item.getOrientation()) : bitmap;
    updateThumbnail(bitmap, item == null ? System.currentTimeMillis() : item.getDateCreated());
  }

  @Override
  public void onBitmapLoadFailed(MediaItem item) {
    // no-op
  }

  @Override
  public void onCaptureTimerCanceled(@NonNull CaptureTimerCoordinator coordinator) {
    // Only cancellation clears the overlay countdown; on normal end the countdown has already run
    // out.
    mPreviewOverlay.cancelCountdown();
    resetCaptureTimerUi();
  }

  @Override
  public void onCaptureTimerEnded(@NonNull CaptureTimerCoordinator coordinator) {
    resetCaptureTimerUi();
  }

  @Override
  public void onCaptureTimerStarted(@NonNull CaptureTimerCoordinator coordinator) {
    // Switch the shutter button to its timer state
    mShutter.setImageResource(R.drawable.shutter_timer);
    mShutter.setShowSwitcher(false);
    mShutter.setSelected(true);
    // The toolbar and thumbnail are hidden for the countdown; resetCaptureTimerUi restores them.
    mShutter.setRenderOverlay(false); // disable overlay rendering, cross fade interferes

    mPreviewOverlay.startCountdown(coordinator.getTimerDelay());
    mToolbarView.setVisibility(View.INVISIBLE);
    hideThumbnail();
  }

  @WorkerThread
  @Override
  public void onImageAddedToMediaStore(MediaItem item) {
    // no-op
  }

  @Override
  public void onImageSaveFailed() {
    // no-op
  }

  @WorkerThread
  @Override
  public void onImageSaved(Uri uri) {
    // Posted to the main thread because this arrives on a worker thread; a still-only intent
    // returns RESULT_OK and closes once the image is saved.
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        LaunchConfig launchConfig = mMain.getLaunchConfig();
        if (launchConfig != null && launchConfig.isStillOnlyIntent()) {
          mMain.setResult(Activity.RESULT_OK);
          mMain.finish();
        }
      }
    });
  }

  @CallSuper
  public void onInactive() {
    // Cancelling the timer here also clears its UI via onCaptureTimerCanceled; the pending info
    // bar hide and both listeners are removed too.
    getCaptureTimerCoordinator().cancel();
    mHandler.removeCallbacks(mInfoBarHider);
    if (mMediaProvider != null) {
      mMediaProvider.removeMediaListListener(this);
    }
    mImageSaveDispatcher.removeImageSaveListener(this);
  }

  @Override
  public void onItemDeleted(MediaItem item, int position) {
    // Only the newest item matters: an emptied list clears the thumbnail, otherwise the timestamp
    // is reset so the next item's older thumbnail can replace the stale one.
    if (position == 0) { // removing latest image
      if (mMediaProvider.getCount() == 0) {
        onBitmapAvailable(null, null);
      } else {
        mThumbnailTS = -1;
        getLatestThumbnail(); // if we don't update the thumbnail, it sticks stale
      }
    }
  }

  @Override
  public void onItemInserted(MediaItem item, int position) {
    // grab thumbnail for a new latest video, or when no thumbnail is set
    if (item.isVideo() || mThumbnailTS < 0L) {
      // A still image inserted at 0 while a thumbnail is already set is ignored here.
      if (position == 0) {
        mBitmapManager.getThumbnail(item, this);
      }
    }
  }

  @Override
  public void onItemModified(MediaItem item, int position) {
    // Modifications refetch position 0; the result still has to pass updateThumbnail's
    // newer-timestamp check.
    if (position == 0) { // only consider latest image
      mBitmapManager.getThumbnail(item, this);
    }
  }

  @Override
  public void onItemSelected(MediaItem item, int position) {
    // no-op
  }

  @CallSuper
  public void onPause() {
    Log.i(TAG, "onPause");
    onInactive();
  }

  @CallSuper
  public void onResume() {
    Log.i(TAG, "onResume");
    onActive();
  }

  @WorkerThread
  @Override
  public void onThumbnailAvailable(Bitmap bitmap, long timestamp) {
    // Runs on the main thread; when the save only needs a thumbnail, the bitmap is returned in the
    // "data" extra and the activity finishes, and the thumbnail view is still updated afterwards.
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        if (mImageSaveDispatcher.isSavingToThumbnailOnly()) {
          Intent data = new Intent();
          data.putExtra("data", bitmap);
          mMain.setResult(Activity.RESULT_OK, data);
          mMain.finish();
        }
        updateThumbnail(bitmap, timestamp);
      }
    });
  }

  /**
   * If the item at position 0 cannot be fetched, for example from an empty or missing provider,
   * item stays null and the camera roll still opens.
   */
  void onThumbnailClicked() {
    Analytics.logTap(KlikEvent.Tap.THUMBNAIL_CLICKED);
    MediaItem item = null;
    try {
      item = mMediaProvider.get(0);
    } catch (Throwable t) {}
    mMain.getUi().switchToMode(Ui.MODE_CAMERA_ROLL, item);
  }

  /**
   * Replaces current info bar text with provided
   *
   * @param label      string resource, onscreen text
   * @param msDuration duration, 0 = persist till next hidden
   */
  void showInfoBar(@StringRes final int label, final int msDuration) {
    // limit interruption
    if (msDuration > 0 || SystemClock.elapsedRealtime() > mInfoBarHoldTS) {
      mMain.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mInfoBarView.setText(label);
          mInfoBarView.setVisibility(View.VISIBLE);
        }
      });
    }
    if (msDuration > 0) {
      mInfoBarHoldTS = SystemClock.elapsedRealtime() + msDuration;
      // Cancelling first means only the most recent timed message schedules a hide.
      mHandler.removeCallbacks(mInfoBarHider);
      mHandler.postDelayed(mInfoBarHider, msDuration);
    }
  }

  void showModeSelector() {
    mModeSelector.setVisibility(View.VISIBLE);
  }

  void showThumbnail() {
    // A view with no drawable stays hidden, so an empty thumbnail never appears.
    if (mThumbnailView.getDrawable() != null) {
      mThumbnailView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * @param bitmap    new bitmap to set in update, compared against current thumb
   * @param timestamp ts for bitmap update, must be newer than previous update
   */
  @MainThread
  void updateThumbnail(Bitmap bitmap, long timestamp) {
    // A null bitmap clears the view and resets the timestamp, so any later bitmap is accepted.
    if (bitmap == null) {
      mThumbnailView.setImageDrawable(null);
      hideThumbnail();
      mThumbnailTS = -1;
    } else if (timestamp > mThumbnailTS) {
      // Only strictly newer timestamps get here; an equal or older update is ignored.
      mThumbnailTS = timestamp;
      // Center-crops to a square of mThumbnailSizePx on each side before rounding the corners.
      bitmap = ThumbnailUtils.
          extractThumbnail(bitmap,
              mThumbnailSizePx, mThumbnailSizePx);
      RoundedBitmapDrawable roundedBitmapDrawable =
          RoundedBitmapDrawableFactory.create(mMain.getResources(), bitmap);
      roundedBitmapDrawable.setCornerRadius(mThumbnailCornerSizePx);
      // Recycles the previous bitmap only after the new drawable is built, just before the swap.
      recycleThumbnailBitmap();
      mThumbnailView.setImageDrawable(roundedBitmapDrawable);
      // Thumbnails hidden by hideThumbnail are INVISIBLE, so a new bitmap reveals them.
      if (mThumbnailView.getVisibility() == View.INVISIBLE) {
        showThumbnail();
      }
    }
  }

  public interface TransitionAnimationCallback {
    void onTransitionAnimationBegin();

    void onTransitionAnimationEnd();

    void onTransitionAnimationEndFromReset();
  }

  /**
   * Adapter over a list of modes for a ModeSelector; subclasses supply the item views and react to
   * mode changes.
   */
  public abstract class BaseModeAdapter<T> extends BaseAdapter implements
      ModeSelector.ModeChangedListener {
    Context mContext;
    List<T> mModes;

    public BaseModeAdapter(Context context) {
      this.mContext = context;
      mModes = new ArrayList<>();
    }

    @Override
    public int getCount() {
      return mModes.size();
    }

    /**
     * Provides the default mode position if mode unavailable.
     */
    public int getDefaultModePosition() {
      // -1 means no default position; subclasses override to give a fallback.
      return -1;
    }

    @Override
    public Object getItem(int position) {
      return mModes.get(position);
    }

    @Override
    public long getItemId(int position) {
      return 0L;
    }

    @Override
    public int getItemViewType(int position) {
      return 0;
    }

    /**
     * Gets the position of the specified mode in the adapter.
     *
     * @param mode The adapter mode to look for.
     * @return The position of the mode in the adapter, or -1 if the mode is not available
     */
    public int getModePosition(T mode) {
      // Linear search using the argument's equals, so mode must not be null.
      for (int i = 0; i < mModes.size(); i++) {
        if (mode.equals(mModes.get(i))) {
          return i;
        }
      }
      return -1;
    }

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);

    @Override
    public int getViewTypeCount() {
      return 1;
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    @Override
    public boolean isEmpty() {
      return getCount() == 0;
    }

    @Override
    public abstract void onModeChanged(int position);

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    public void setModes(List<T> modes) {
      // Keeps the caller's list itself, so later changes to that list show up in getCount and
      // getItem.
      mModes = modes;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }
  }
}
