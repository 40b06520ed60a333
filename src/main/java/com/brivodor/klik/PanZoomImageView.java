/*
 * Shows one media item as a bitmap that the user can pan and zoom, drawing through a matrix whose
 * scale and translation are cached in a float array. For a new item it requests a thumbnail and a
 * quarter bitmap. While the view is active it also loads a full bitmap after a delay.
 * setBitmapType always shows the best loaded bitmap and recomputes the fit-to-view scale. Touches
 * go to the scale and gesture detectors, which change the matrix and drive fling and release
 * animations, and onDraw adds the item's orientation as a rotation about the view centre. Owners
 * call setActive to start or drop full-bitmap loading and onDestroy to release bitmaps.
 */
package com.brivodor.klik;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import com.brivodor.klik.mediaprovider.MediaItem;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The view is only built in code, from the activity, the bitmap manager and a first media item.
 */
@SuppressLint("ViewConstructor")
public class PanZoomImageView extends View {

  /**
   * The bitmap types rise with resolution, and the code compares them with < and >, so their
   * numeric order matters.
   */
  public static final int TYPE_NONE = 0;

  public static final int TYPE_THUMBNAIL = 1;

  public static final int TYPE_QUARTER = 2;

  public static final int TYPE_FULL = 3;

  private static final String TAG = "KLIK>" + PanZoomImageView.class.getSimpleName();
  private static final boolean LOGGING = false;
  private static final boolean LOG_ANIMATIONS = LOGGING && false;
  private static final boolean LOG_GESTURES = LOGGING && false;

  /**
   * Interpolates zoom and both translations linearly and separately; at fraction 0.5 a zoom of 1
   * to 3 gives 2 and a translation of 0 to -400 gives -200.
   */
  @NonNull
  private static final TypeEvaluator<AnimationValue> ANIMATION_EVALUATOR =
      new TypeEvaluator<AnimationValue>() {
        private float interpolate(float start, float end, float fraction) {
          return start + (end - start) * fraction;
        }

        @Override
        public AnimationValue evaluate(
            float fraction, AnimationValue startValue, AnimationValue endValue) {
          return new AnimationValue(
              interpolate(startValue.getZoom(), endValue.getZoom(), fraction),
              interpolate(startValue.getTransX(), endValue.getTransX(), fraction),
              interpolate(startValue.getTransY(), endValue.getTransY(), fraction));
        }
      };

  // Constants -----------------------------------------------------------------------------------

  private final int mCropped360Height;
  /**
   * Target crop sizes for 360 images; the quarter bitmap uses width by height and the rotated copy
   * uses the swapped pair.
   */
  private final int mCropped360Width;

  /**
   * Upper zoom limit for gestures, but mScaleMaxGesture is never set below the default fit scale.
   */
  private final float mScaleMaxRecommended;

  /**
   * Multiplied by the default scale to get the lowest gesture zoom, which is then capped at 1.0.
   */
  private final float mScaleMinMultiplierUnstable;
  /**
   * Lowest factor a double tap zooms by, so a double tap always zooms in noticeably even when the
   * target zoom is close.
   */
  private final float mScaleMinDoubleTap;

  /**
   * Cap on animation length, which also sets mGestureAnimationVelocity.
   */
  private final int mGestureAnimationDurationMax;

  /**
   * Delay between activation and requesting the full bitmap, so items that are only passed over
   * load no full bitmap.
   */
  private final int mWaitTimeForFullBitmap;

  /**
   * Pixels per duration unit: 240 divided by the maximum duration, so a 240 pixel move takes
   * exactly the maximum and shorter moves take proportionally less.
   */
  private final float mGestureAnimationVelocity;

  // Components ----------------------------------------------------------------------------------

  @NonNull
  private final GestureDetector mGestureDetector;
  @NonNull
  private final ScaleGestureDetector mScaleGestureDetector;

  // App level objects ---------------------------------------------------------------------------

  @NonNull
  private final MainActivity mActivity;
  @NonNull
  private final BitmapManager mBitmapManager;
  // Zoom values
  private float mScaleDefault;
  /**
   * Both gesture limits are recomputed in setBitmapType whenever a bitmap is chosen.
   */
  private float mScaleMinGesture;
  private float mScaleMaxGesture;

  // Used to determine drawn bitmap size
  private float mBitmapWidth;
  /**
   * The bitmap and view sizes are copied in setBitmapType; a zero in either bitmap size makes
   * onDraw skip the bitmap.
   */
  private float mBitmapHeight;
  private float mViewWidth;
  private float mViewHeight;

  // Whether panning is clamped to the bitmap bounds
  private boolean mLimitPanning;

  /**
   * Only setBitmapType changes this, and only to a type whose bitmap is loaded.
   */
  @BitmapType
  private int mCurrentBitmapType = TYPE_NONE;

  /**
   * Set once the view has settled at a stable zoom; until then a loaded full bitmap is stored but
   * not shown.
   */
  private boolean mFirstUpEventOccurred = false;

  private MediaItem mMediaItem;

  /**
   * Holds the fling position, which onDraw reads each frame and applies through panTo.
   */
  private final OverScroller mScroller;

  private Listener mListener;

  /**
   * Changed only through setActive; the full-bitmap callback drops its result when this is false.
   */
  private boolean mActive;

  // Media
  private Bitmap mBitmapThumbnail;
  private Bitmap mBitmapQuarter;
  /**
   * For 360 images this is a separate crop with swapped dimensions. For other images it is the
   * same object as mBitmapQuarter, which is why recycleBitmaps checks identity.
   */
  private Bitmap mBitmapRotated;
  private Bitmap mBitmapFull;

  /**
   * Always one of the bitmaps above or null; it owns nothing itself, so it must be cleared before
   * those are recycled.
   */
  private Bitmap mBitmapCurrent;

  private TextDrawable mNoVidthumbTextDrawable;
  /**
   * When true, onDraw shows the placeholder drawable and text instead of any bitmap.
   */
  private boolean mVideoThumbnailUnavailable;
  /**
   * True while the user is panning or zooming; changes go through setPanZoomActive so the listener
   * hears about them.
   */
  private boolean mPanZoomActive;
  private boolean mPanZoomZooming = false;
  /**
   * Cleared in onDestroy so late bitmap callbacks recycle their result instead of storing it.
   */
  private boolean mIsAlive;


  // Drawing values for bitmap panning and zooming :

  private final Matrix mDrawMatrix = new Matrix();
  /**
   * Scratch matrix for onDraw, so the orientation rotation is never written into mDrawMatrix or
   * the cached values.
   */
  private final Matrix mDrawMatrixCopy = new Matrix();

  // Cached matrix values; zoom at 0 and 4, xTrans at 2, yTrans at 5
  private final float[] mValues = new float[9];

  /**
   * Posted with a delay from setActive. It checks the item again because only still images have a
   * full bitmap.
   */
  private final Runnable mFullBitmapLoaderRunnable = new Runnable() {
    @Override
    public void run() {
      if (!mMediaItem.isImage()) return;
      mBitmapManager.getFullBitmap(mMediaItem, new BitmapManager.BitmapConsumer() {
        @Override
        public void onBitmapAvailable(Bitmap bitmap, MediaItem mediaItem) {
          // The result may arrive after the view was destroyed, deactivated or given another item;
          // in any of these cases it is recycled and not kept.
          if (mIsAlive && mActive && mediaItem.equals(mMediaItem)) {
            // A callback can land while an earlier full bitmap is still held, so that one is
            // returned first.
            if (mBitmapFull != null) mBitmapManager.recycleFullBitmap(mBitmapFull);
            mBitmapFull = bitmap;

            // Before the first stable zoom the bitmap is only kept, and updateStateToStableZoom
            // switches to it later.
            if (mFirstUpEventOccurred) {
              setBitmapType(TYPE_FULL);
            }
          } else {
            mBitmapManager.recycleFullBitmap(bitmap);
          }
        }

        @Override
        public void onBitmapLoadFailed(MediaItem mediaItem) {
          Log.e(TAG, "Failing opening full bitmap for : " + mediaItem.getUri());
        }
      });
    }
  };

  /**
   * Installed only for ordinary still images; see setMediaItem.
   */
  private final OnTouchListener mOnTouchListener = new OnTouchListener() {
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
      // With only a thumbnail or nothing loaded, touches are left unhandled and no gesture starts.
      if (mCurrentBitmapType < TYPE_QUARTER) return false;

      // The scale detector sees the event first, so onScaleBegin has already set mPanZoomZooming
      // when onScroll checks it for the same event.
      boolean eventHandled = mScaleGestureDetector.onTouchEvent(event);
      // The gesture detector call comes first in the OR so it runs on every event and is not
      // skipped by short-circuiting.
      eventHandled = mGestureDetector.onTouchEvent(event) || eventHandled;

      // On release while pan-zooming: above the stable threshold the edges are snapped into place;
      // below it the image animates back to the default fit.
      if (mPanZoomActive && event.getAction() == MotionEvent.ACTION_UP) {
        if (isZoomStable()) {
          // The snap runs on the first release, or again after zoomBy cleared mLimitPanning
          // because the zoom dropped to or below the threshold.
          if (!mFirstUpEventOccurred || !mLimitPanning) {
            stopFling();
            animateToStableZoom();
          }
        } else {
          stopFling();
          animateToDefaults();
        }
      }

      return eventHandled;
    }
  };

  private final OnClickListener mOnClickListener = new OnClickListener() {
    @Override
    public void onClick(View view) {
      if (mListener != null) mListener.onClick();
    }
  };

  public PanZoomImageView(@NonNull MainActivity activity,
                          @NonNull BitmapManager bitmapManager,
                          @NonNull MediaItem mediaItem) {
    super(activity);

    mActivity = activity;
    mBitmapManager = bitmapManager;

    // Copies the identity matrix into the cache, so mValues starts as scale 1 with no translation.
    mDrawMatrix.getValues(mValues);

    mScroller = new OverScroller(activity);

    // Any layout change, rotation included, resets to the default fit, because the fit scale
    // depends on the view size.
    addOnLayoutChangeListener(new OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View view,
                                 int left,
                                 int top,
                                 int right,
                                 int bottom,
                                 int oldLeft,
                                 int oldTop,
                                 int oldRight,
                                 int oldBottom) {
        updateStateToDefault();
      }
    });

    Resources resources = activity.getResources();
    mCropped360Height = resources.getDimensionPixelSize(R.dimen.cropped_360_height);
    mCropped360Width = resources.getDimensionPixelSize(R.dimen.cropped_360_width);

    // TODO make a static function that gets a float
    TypedValue outValue = new TypedValue();
    resources.getValue(R.raw.imagezoom_max_recommended, outValue, true);
    mScaleMaxRecommended = outValue.getFloat();
    resources.getValue(R.raw.imagezoom_min__multiplier_unstable, outValue, true);
    mScaleMinMultiplierUnstable = outValue.getFloat();
    resources.getValue(R.raw.imagezoom_min_double_tap, outValue, true);
    mScaleMinDoubleTap = outValue.getFloat();

    mGestureAnimationDurationMax = resources.getInteger(R.integer.gesture_animation_duration);
    mWaitTimeForFullBitmap = resources.getInteger(R.integer.wait_before_loading_full_bitmap);
    // With a duration resource of D, a 480 pixel move gives 480 / (240 / D) = 2D, which the
    // animations then cap at D.
    mGestureAnimationVelocity = 240f / mGestureAnimationDurationMax;

    mIsAlive = true;

    mScaleGestureDetector = new ScaleGestureDetector(mActivity,
        new ScaleGestureDetector.SimpleOnScaleGestureListener() {
          @Override
          public boolean onScale(ScaleGestureDetector detector) {
            // The ratio of spans is the step since the last event; a span going from 200 to 220
            // gives 1.1.
            float scaleFactor = detector.getCurrentSpan() / detector.getPreviousSpan();
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            zoomBy(scaleFactor, focusX, focusY);
            return true;
          }

          @Override
          public boolean onScaleBegin(ScaleGestureDetector detector) {
            setPanZoomActive(true);
            mPanZoomZooming = true;
            return true;
          }

          @Override
          public void onScaleEnd(ScaleGestureDetector detector) {
            mPanZoomZooming = false;
          }
        });
    mGestureDetector = new GestureDetector(mActivity, new GestureDetector.SimpleOnGestureListener() {
          @Override
          public boolean onDoubleTap(MotionEvent e) {
            float posX = e.getX();
            float posY = e.getY();

            // A double tap toggles: when zoom differs from the default fit at all, it resets;
            // otherwise it zooms in around the tap point.
            if (Math.abs(mValues[0] - mScaleDefault) > 0.001f) {
              updateStateToDefault();
            } else {
              setPanZoomActive(true);
              updateStateToStableZoom();

              // zoomFactor: How much do we want this image to zoom
              float r = mCurrentBitmapType == TYPE_QUARTER ? 2 : 1;
              float zoomFactor = r / mValues[0];
              zoomFactor = Math.max(mScaleMinDoubleTap, zoomFactor);
              zoomBy(zoomFactor, posX, posY);
            }
            return true;
          }

          @Override
          public boolean onDown(MotionEvent e) {
            // A new touch stops any running fling so the image stays under the finger.
            if (mPanZoomActive) {
              stopFling();
            }
            return true;
          }

          @Override
          public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mPanZoomActive) {
              startFling((int) velocityX, (int) velocityY);
            }
            return true;
          }

          @Override
          public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Scrolls during a pinch are ignored; returning false leaves the event unhandled by
            // this detector.
            if (mPanZoomActive && !mPanZoomZooming) {
              panBy(distanceX, distanceY);
              return true;
            }
            return false;
          }
        });

    setMediaItem(mediaItem);
  }

  /**
   * Returns the full bitmap once loaded, else the quarter bitmap, which can still be null.
   */
  public Bitmap getBitmap() {
    return mBitmapFull != null ? mBitmapFull : mBitmapQuarter;
  }

  public MediaItem getMediaItem() {
    return mMediaItem;
  }

  public boolean isPanZoomActive() {
    return mPanZoomActive;
  }

  /**
   * Clearing mIsAlive first makes any pending bitmap callback recycle its result instead of
   * storing it.
   */
  @SuppressWarnings("WeakerAccess")
  public void onDestroy() {
    mIsAlive = false;
    recycleBitmaps();
    mListener = null;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Scales the placeholder to fit and centres it. A 100 by 50 drawable in a 1000 by 1000 view
    // scales by 10 to 1000 by 500, at x 0 and y 250. The text is centred horizontally at three
    // quarters of the height.
    if (mVideoThumbnailUnavailable) {
      Drawable videoThumbnailUnavailable = mActivity.getDrawable(R.drawable.default_vidthumb);
      if (videoThumbnailUnavailable == null) return;

      float height = videoThumbnailUnavailable.getIntrinsicHeight();
      float width = videoThumbnailUnavailable.getIntrinsicWidth();
      float scale = Math.min(getHeight() / height, getWidth() / width);
      float scaleWidth = width * scale;
      float scaleHeight = height * scale;
      int x = (int) ((getWidth() - scaleWidth) / 2);
      int y = (int) ((getHeight() - scaleHeight) / 2);
      videoThumbnailUnavailable.setBounds(x, y, getWidth() - x, getHeight() - y);
      videoThumbnailUnavailable.draw(canvas);

      int noMediaWidth = mNoVidthumbTextDrawable.getIntrinsicWidth() / 2;
      x = getWidth() / 2 - noMediaWidth;
      y = getHeight() * 3 / 4;
      mNoVidthumbTextDrawable.setBounds(x, y, getWidth() - x, mNoVidthumbTextDrawable.getIntrinsicHeight() + y);
      mNoVidthumbTextDrawable.draw(canvas);
    } else if (mBitmapCurrent != null && mBitmapWidth != 0 && mBitmapHeight != 0) {
      // Update scroller
      if (mScroller.computeScrollOffset()) {
        // Advances a running fling; panTo invalidates when the position changes, which brings the
        // next frame and the next step.
        panTo(mScroller.getCurrX(), mScroller.getCurrY());
      }

      mDrawMatrixCopy.set(mDrawMatrix);
      // Orientation is applied about the view centre on the copy only, so gesture maths in panBy,
      // panTo, startFling and zoomBy must map between screen and unrotated axes.
      mDrawMatrixCopy.postRotate(getMediaItem().getOrientation(), getWidth() / 2, getHeight() / 2);
      canvas.drawBitmap(mBitmapCurrent, mDrawMatrixCopy, null);
    }
  }

  public void reset() {
    updateStateToDefault();
  }

  /**
   * Only still, non-360 images load or drop a full bitmap here; other items just record the flag.
   */
  public void setActive(boolean active) {
    // Don't bother with duplicate calls.
    if (mActive == active) {
      return;
    }
    mActive = active;

    // Full bitmaps are not loaded for 360 images
    if (mMediaItem != null && mMediaItem.isImage() && !mMediaItem.is360()) {
      Handler uiHandler = mActivity.getUi().getUiHandler();
      // Removing the callback first means repeated toggles leave at most one pending load.
      uiHandler.removeCallbacks(mFullBitmapLoaderRunnable);
      if (mActive) {
        // Wait before loading full bitmap
        uiHandler.postDelayed(mFullBitmapLoaderRunnable, mWaitTimeForFullBitmap);
      } else {
        // Reset zoom stuff
        reset();
        // Release the full bitmap
        mBitmapManager.recycleFullBitmap(mBitmapFull);
        // Cleared so recycleBitmaps and the loader never return the same bitmap twice.
        mBitmapFull = null;
      }
    }
  }

  public void setListener(Listener listener) {
    mListener = listener;
  }

  /**
   * Recycles the previous item's bitmaps and resets state before loading anything for the new one.
   */
  public void setMediaItem(@NonNull MediaItem mediaItem) {
    // The same instance is ignored; an equal but different instance still reloads.
    if (mMediaItem == mediaItem) return;

    recycleBitmaps();
    reset();

    mMediaItem = mediaItem;
    // After the reset, a null item leaves the view empty.
    if (mMediaItem == null) return;

    mVideoThumbnailUnavailable = false;

    // A thumbnail is requested for every item except 360 still images; 360 videos still get one.
    if (!mMediaItem.is360() || mMediaItem.isVideo()) {
      mBitmapManager.getThumbnail(mMediaItem, new BitmapManager.BitmapConsumer() {
        @Override
        public void onBitmapAvailable(Bitmap bitmap, MediaItem mediaItem) {
          if (mIsAlive && mediaItem.equals(mMediaItem)) {
            // A thumbnail that arrives after a higher type is shown is thrown away, so the view
            // never downgrades.
            if (mCurrentBitmapType > TYPE_NONE) {
              bitmap.recycle();
            } else {
              mBitmapThumbnail = bitmap;
              setBitmapType(TYPE_THUMBNAIL);
            }
          } else {
            if (bitmap != null) bitmap.recycle();
          }
        }

        @Override
        public void onBitmapLoadFailed(MediaItem mediaItem) {
          Log.e(TAG, "Failing opening thumbnail for : " + mediaItem.getUri());
          // Only videos fall back to the placeholder; a failed image thumbnail just leaves the
          // quarter bitmap to load.
          if (mediaItem.isVideo()) {
            mVideoThumbnailUnavailable = true;
            if (mNoVidthumbTextDrawable == null){
              Resources resources = mActivity.getResources();
              mNoVidthumbTextDrawable = new TextDrawable(resources.getString(R.string.no_thumb_available), resources.getDimension(R.dimen.no_media_text));
            }
            postInvalidate();
          }
        }
      });
    }

    // 360 images and videos only respond to clicks, passed to the listener; ordinary images get
    // the pan and zoom touch handling.
    switch (mMediaItem.getType()) {
      case MediaItem.TYPE_IMAGE:
        if (mMediaItem.is360()) {
          setOnClickListener(mOnClickListener);
          setOnTouchListener(null);
        } else {
          setOnClickListener(null);
          setOnTouchListener(mOnTouchListener);
        }

        mBitmapManager.getQuarterBitmap(mMediaItem, new BitmapManager.BitmapConsumer() {
          @Override
          public void onBitmapAvailable(Bitmap bitmap, MediaItem mediaItem) {
            if (mIsAlive && mediaItem.equals(mMediaItem)) {
              // We need to recycle these as we might be doing this on active image view
              mBitmapManager.recycleQuarterBitmap(mBitmapQuarter);
              mBitmapManager.recycleQuarterBitmap(mBitmapRotated);

              // For 360 images two centre crops are made, one landscape and one portrait, and the
              // uncropped source is returned to the manager.
              if (mediaItem.is360()) {
                mBitmapQuarter = createCroppedBitmap(bitmap, mCropped360Width, mCropped360Height);
                mBitmapRotated = createCroppedBitmap(bitmap, mCropped360Height, mCropped360Width);

                mBitmapManager.recycleQuarterBitmap(bitmap);
              } else {
                // Both fields point at one object here; recycleBitmaps relies on this to recycle
                // it once.
                mBitmapQuarter = bitmap;
                mBitmapRotated = bitmap;
              }

              // Only upgrades; if the full bitmap is already shown it stays.
              if (mCurrentBitmapType < TYPE_QUARTER) {
                setBitmapType(TYPE_QUARTER);
              }

              // Once the quarter bitmap exists the thumbnail is not needed again and is freed.
              if (mBitmapThumbnail != null) {
                mBitmapThumbnail.recycle();
                mBitmapThumbnail = null;
              }
            } else {
              mBitmapManager.recycleQuarterBitmap(bitmap);
            }
          }

          @Override
          public void onBitmapLoadFailed(MediaItem mediaItem) {
            Log.e(TAG, "Could not load quarter bitmap " + mediaItem.getUri());
          }
        });
        break;

      case MediaItem.TYPE_VIDEO:
        setOnTouchListener(null);
        setOnClickListener(mOnClickListener);

        // Videos get an overlay drawn above the thumbnail.
        setForeground(mActivity.getDrawable(R.drawable.video_overlay));
        break;

      default:
        break;
    }
  }

  // Internal API --------------------------------------------------------------------------------

  private void animateToDefaults() {
    // The animation starts from the current cached zoom and translation.
    AnimationValue begin = new AnimationValue(mValues[0], mValues[2], mValues[5]);

    // TODO Preferably move to bitmapType value change to avoid this calculation
    float transX = (mViewWidth - mBitmapWidth * mScaleDefault) / 2;
    float transY = (mViewHeight - mBitmapHeight * mScaleDefault) / 2;
    AnimationValue end = new AnimationValue(mScaleDefault, transX, transY);

    // The duration follows the translation distance only; zoom change does not lengthen it.
    double dist = Math.hypot(end.getTransX() - begin.getTransX(), end.getTransY() - begin.getTransY());
    long duration = (long) (dist / mGestureAnimationVelocity);
    duration = Math.min(duration, mGestureAnimationDurationMax);

    ValueAnimator animator = ValueAnimator.ofObject(ANIMATION_EVALUATOR, begin, end);
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator a) {
        updateStateToDefault();
      }
    });
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        AnimationValue value = (AnimationValue) animation.getAnimatedValue();
        mValues[0] = value.getZoom();
        mValues[4] = value.getZoom();
        mValues[2] = value.getTransX();
        mValues[5] = value.getTransY();

        mDrawMatrix.setValues(mValues);

        postInvalidate();
      }
    });

    // Resets the matrix and cache before starting; each update frame then writes zoom and
    // translation back into mValues, and the end callback refits fully.
    mDrawMatrix.reset();
    mDrawMatrix.getValues(mValues);
    animator.setDuration(duration).start();
  }

  /**
   * Keeps zoom and moves only the translation. Each axis is clamped so the bitmap covers the view,
   * or is centred on an axis where it is smaller than the view.
   */
  private void animateToStableZoom() {
    // We see stable zoom as bitmap filling a whole screen or center of it in dimension where drawn
    // bitmap is smaller than the screen
    float zoom = mValues[0];

    float x = mValues[2];
    float transX = mViewWidth - mBitmapWidth * zoom;
    if (transX < 0) {
      // View 1000 with drawn width 1500 gives transX -500: x of -600 becomes -500, x of 100
      // becomes 0, and x of -200 stays.
      transX = x < transX ? transX : x > 0 ? 0 : x;
    } else {
      transX = transX / 2;
    }

    float y = mValues[5];
    float transY = mViewHeight - mBitmapHeight * zoom;
    if (transY < 0) {
      transY = y < transY ? transY : y > 0 ? 0 : y;
    } else {
      transY = transY / 2;
    }

    AnimationValue begin = new AnimationValue(zoom, x, y);
    AnimationValue end = new AnimationValue(zoom, transX, transY);

    // If nothing would move, the stable state is entered right away without an animation.
    if (begin.equals(end)) {
      updateStateToStableZoom();
      return;
    }

    double dist = Math.hypot(end.getTransX() - begin.getTransX(), end.getTransY() - begin.getTransY());
    long duration = (long) (dist / mGestureAnimationVelocity);
    duration = Math.min(duration, mGestureAnimationDurationMax);

    ValueAnimator animator = ValueAnimator.ofObject(ANIMATION_EVALUATOR, begin, end);
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator a) {
        updateStateToStableZoom();
      }
    });
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        AnimationValue value = (AnimationValue) animation.getAnimatedValue();
        // Zoom is unchanged here, so only the two translation slots are updated.
        mValues[2] = value.getTransX();
        mValues[5] = value.getTransY();
        mDrawMatrix.setValues(mValues);
        postInvalidate();
      }
    });

    mDrawMatrix.getValues(mValues);

    animator.setDuration(duration).start();
  }

  /**
   * Offset that centres a scaled length; view 1080, bitmap 540 and scale 1.5 give (1080 - 810) / 2
   * = 135.
   */
  private float calculateScaledOffset(float viewLength, float bitmapLength, float scaling) {
    return (viewLength - bitmapLength * scaling) / 2;
  }

  /**
   * Centre-crops to the aspect ratio of width by height, shrinking the size when it exceeds the
   * source. Asking for 400 by 800 from 1000 by 600 gives height 600, width 300, x 350 and y 0.
   */
  @NonNull
  private Bitmap createCroppedBitmap(Bitmap srcBitmap, int width, int height) {
    float currentAspectRatio = (float) width / height;

    if (height > srcBitmap.getHeight()) {
      height = srcBitmap.getHeight();
      width = (int) (height * currentAspectRatio);
    } else if (width > srcBitmap.getWidth()) {
      width = srcBitmap.getWidth();
      height = (int) (width / currentAspectRatio);
    }

    int x = (srcBitmap.getWidth() - width) / 2;
    int y = (srcBitmap.getHeight() - height) / 2;

    return Bitmap.createBitmap(srcBitmap, x, y, width, height);
  }

  /**
   * Stable means the vertical scale is more than 10% above the default fit; at default 0.5 that
   * needs a scale above 0.55.
   */
  private boolean isZoomStable() {
    return mValues[4] / mScaleDefault > 1.1f;
  }

  /**
   * The distances from GestureDetector are old minus new position, so subtracting moves the
   * content with the finger. Other orientations swap or negate them because the matrix is drawn
   * rotated; any other angle leaves the position unchanged.
   */
  private void panBy(float dx, float dy) {
    float x = mValues[2];
    float y = mValues[5];

    int orientation = getMediaItem().getOrientation();
    if (orientation == 0) {
      x = x - dx;
      y = y - dy;
    }
    if (orientation == 90) {
      x = x - dy;
      y = y + dx;
    }
    if (orientation == 180) {
      x = x + dx;
      y = y + dy;
    }
    if (orientation == 270) {
      x = x + dy;
      y = y - dx;
    }

    panTo(x, y);
  }

  private void panTo(float x, float y) {
    // Clamps when panning is limited at a stable zoom, and also whenever pan-zoom is inactive,
    // such as a fling's last frames after a reset.
    if ((isZoomStable() && mLimitPanning) || !isPanZoomActive()) {
      float zoom = mValues[0];
      float transX = mViewWidth - mBitmapWidth * zoom;
      float transY = mViewHeight - mBitmapHeight * zoom;

      float maxTransX = 0;
      float maxTransY = 0;
      // A bitmap larger than the view may move from transX up to 0, and a smaller one from 0 up to
      // transX; view 1000 with drawn width 800 gives 0 to 200.
      float minTransX = Math.min(transX, 0);
      float minTransY = Math.min(transY, 0);
      maxTransX = Math.max(transX, maxTransX);
      maxTransY = Math.max(transY, maxTransY);

      float defaultTransY = calculateScaledOffset(mViewHeight, mBitmapHeight, mScaleDefault);
      float defaultTransX = calculateScaledOffset(mViewWidth, mBitmapWidth, mScaleDefault);

      int orientation = getMediaItem().getOrientation();
      // For quarter turns the allowed range starts from the default centring offsets, chosen by
      // activity rotation, and spans the rotated view length.
      if (orientation == 90 || orientation == 270) {
        // Bitmap is drawn rotated, so its width spans the view height and vice versa
        maxTransX = mActivity.getRotation() == 0 || mActivity.getRotation() == 2 ? -defaultTransY : defaultTransX;
        minTransX = mViewHeight - mBitmapWidth * zoom + maxTransX;
        maxTransY = mActivity.getRotation() == 0 || mActivity.getRotation() == 2 ? defaultTransY : -defaultTransX;
        minTransY = mViewWidth - mBitmapHeight * zoom + maxTransY;
      }

      x = Utils.clamp(x, minTransX, maxTransX);
      y = Utils.clamp(y, minTransY, maxTransY);
    }

    // An unchanged position skips the matrix update and redraw, which also lets a finished fling
    // stop requesting frames.
    if (mValues[2] == x && mValues[5] == y) {
      return;
    }

    mValues[2] = x;
    mValues[5] = y;
    mDrawMatrix.setValues(mValues);

    postInvalidate();
  }

  /**
   * Setting TYPE_NONE first drops mBitmapCurrent before any bitmap it points at is recycled.
   */
  private void recycleBitmaps() {
    setBitmapType(TYPE_NONE);

    if (mBitmapFull != null) {
      mBitmapManager.recycleFullBitmap(mBitmapFull);
      mBitmapFull = null;
    }

    if (mBitmapRotated != null) {
      // When the rotated and quarter fields share one object, it is recycled once through the
      // quarter branch below.
      if (mBitmapRotated != mBitmapQuarter) mBitmapManager.recycleQuarterBitmap(mBitmapRotated);
      mBitmapRotated = null;
    }

    if (mBitmapQuarter != null) {
      mBitmapManager.recycleQuarterBitmap(mBitmapQuarter);
      mBitmapQuarter = null;
    }

    if (mBitmapThumbnail != null) {
      mBitmapThumbnail.recycle();
      mBitmapThumbnail = null;
    }
  }

  /**
   * Picks the requested type or, failing that, the best lower type whose bitmap exists, then
   * recomputes fit scale and gesture limits and refits or rescales the matrix.
   */
  private void setBitmapType(@BitmapType int bitmapType) {
    int prevBitmapType = mCurrentBitmapType;

    // Falls through to the next lower resolution when the requested bitmap is unavailable
    switch (bitmapType) {
      case TYPE_FULL:
        if (mBitmapFull != null) {
          mBitmapCurrent = mBitmapFull;
          mCurrentBitmapType = TYPE_FULL;
          break;
        }

      case TYPE_QUARTER:
        if (mBitmapQuarter != null) {
          // Activity rotations 0 and 2 use the landscape crop and the others the portrait one; for
          // non-360 images both are the same bitmap.
          mBitmapCurrent = (mActivity.getRotation() == 0 || mActivity.getRotation() == 2) ?
              mBitmapQuarter : mBitmapRotated;
          mCurrentBitmapType = TYPE_QUARTER;
          break;
        }

      case TYPE_THUMBNAIL:
        if (mBitmapThumbnail != null) {
          mBitmapCurrent = mBitmapThumbnail;
          mCurrentBitmapType = TYPE_THUMBNAIL;
          break;
        }

      case TYPE_NONE:
        mBitmapCurrent = null;
        mCurrentBitmapType = TYPE_NONE;
        break;

      default:
        break;
    }

    // With nothing to show, sizes, scale and matrix keep their last values.
    if (mBitmapCurrent == null) return;
    mBitmapWidth = mBitmapCurrent.getWidth();
    mBitmapHeight = mBitmapCurrent.getHeight();
    mViewWidth = getWidth();
    mViewHeight = getHeight();

    // Before layout the view size is 0; the layout listener later calls updateStateToDefault,
    // which runs this again with real sizes.
    if (mBitmapHeight == 0 || mViewHeight == 0 || mBitmapWidth == 0 || mViewWidth == 0) return;

    int mediaOrientation = getMediaItem().getOrientation();

    // Quarter-turn orientations swap the bitmap sides. At 90 degrees, 4000 by 3000 in 1080 by 1920
    // gives 1080/3000 = 0.36 and 1920/4000 = 0.48, so the default is 0.36.
    boolean isMediaOrientationNormal = mediaOrientation % 180 == 0;
    float x = isMediaOrientationNormal ? mViewWidth / mBitmapWidth : mViewWidth / mBitmapHeight;
    float y = isMediaOrientationNormal ? mViewHeight / mBitmapHeight : mViewHeight / mBitmapWidth;

    float oldScaleDefault = mScaleDefault;
    mScaleDefault = Math.min(x, y);
    // At default 0.36 with a multiplier of 0.5 the lowest gesture zoom is 0.18; the cap at 1.0
    // only matters for bitmaps smaller than the view.
    mScaleMinGesture = Math.min(mScaleDefault * mScaleMinMultiplierUnstable, 1.0f);
    mScaleMaxGesture = Math.max(mScaleMaxRecommended, mScaleDefault);

    // Swapping quarter for full changes the pixel size, so the zoom is divided by the change in
    // fit scale to keep the on-screen size. Old default 0.5 and new 0.25 give r 2, and zoom 1.0
    // becomes 0.5; translation is kept.
    if (prevBitmapType == TYPE_QUARTER && mCurrentBitmapType == TYPE_FULL) {
      // Keep the visible zoom when switching from the quarter to the full bitmap
      float r = oldScaleDefault / mScaleDefault;
      mValues[0] /= r;
      mValues[4] = mValues[0];
      mDrawMatrix.setValues(mValues);
    } else {
      // Any other switch fits the bitmap at the default scale, centred in the view.
      float transX = (mViewWidth - mBitmapWidth * mScaleDefault) / 2;
      float transY = (mViewHeight - mBitmapHeight * mScaleDefault) / 2;

      mDrawMatrix.reset();
      mDrawMatrix.postScale(mScaleDefault, mScaleDefault);
      mDrawMatrix.postTranslate(transX, transY);
      mDrawMatrix.getValues(mValues);
    }
    postInvalidate();
  }

  /**
   * The listener hears only real changes, not repeated calls with the same value.
   */
  private void setPanZoomActive(boolean active) {
    if (mPanZoomActive == active) return;

    mPanZoomActive = active;

    if (mListener != null) mListener.onPanZoomStateChanged(mPanZoomActive);
  }

  /**
   * The scroller works in whole pixels, so positions and bounds are truncated to int. The bounds
   * match panTo and the velocities are rotated as in panBy, negated because velocity runs opposite
   * to scroll distance.
   */
  private void startFling(int velX, int velY) {
    float zoom = mValues[0];
    int x = (int) mValues[2];
    int y = (int) mValues[5];

    int transX = (int) (mViewWidth - mBitmapWidth * zoom);
    int minTransX = Math.min(transX, 0);
    int maxTransX = Math.max(transX, 0);

    int transY = (int) (mViewHeight - mBitmapHeight * zoom);
    int minTransY = Math.min(transY, 0);
    int maxTransY = Math.max(transY, 0);

    float defaultTransY = calculateScaledOffset(mViewHeight, mBitmapHeight, mScaleDefault);
    float defaultTransX = calculateScaledOffset(mViewWidth, mBitmapWidth, mScaleDefault);

    int orientation = getMediaItem().getOrientation();
    if (orientation == 90 || orientation == 270) {
      int rotatedTransX = (int) (mViewHeight - mBitmapWidth * zoom);
      int rotatedTransY = (int) (mViewWidth - zoom * mBitmapHeight);
      maxTransX = (int) (mActivity.getRotation() == 0 || mActivity.getRotation() == 2 ? -defaultTransY : defaultTransX);
      minTransX = rotatedTransX + maxTransX;
      maxTransY = (int) (mActivity.getRotation() == 0 || mActivity.getRotation() == 2 ? defaultTransY : -defaultTransX);
      minTransY = rotatedTransY + maxTransY;
    }

    if (getMediaItem().getOrientation() == 0) {
      mScroller.fling(x, y, velX, velY, minTransX, maxTransX, minTransY, maxTransY);
    }
    if (getMediaItem().getOrientation() == 90) {
      mScroller.fling(x, y, velY, -velX, minTransX, maxTransX, minTransY, maxTransY);
    }
    if (getMediaItem().getOrientation() == 180) {
      mScroller.fling(x, y, -velX, -velY, minTransX, maxTransX, minTransY, maxTransY);
    }
    if (getMediaItem().getOrientation() == 270) {
      mScroller.fling(x, y, -velY, velX, minTransX, maxTransX, minTransY, maxTransY);
    }
  }

  private void stopFling() {
    mScroller.forceFinished(true);
  }

  /**
   * Requesting the quarter type also drops the full bitmap from display, falling back to thumbnail
   * or nothing, and refits the matrix to the default.
   */
  private void updateStateToDefault() {
    stopFling();
    setPanZoomActive(false);
    mFirstUpEventOccurred = false;
    setBitmapType(TYPE_QUARTER);
  }

  /**
   * Turns on edge clamping and, if the full bitmap is loaded, switches to it while keeping the
   * visible zoom.
   */
  private void updateStateToStableZoom() {
    mLimitPanning = true;
    mFirstUpEventOccurred = true;
    if (mBitmapFull != null) {
      setBitmapType(TYPE_FULL);
    }
  }

  /**
   * Scales about a focus point, returning early when already at a limit and pushing further out.
   * Otherwise the factor is clamped: at zoom 1 with a limit of 3, a factor of 4 becomes 3. The
   * quarter bitmap may reach twice the gesture maximum.
   */
  private void zoomBy(float zoomDiff, float posX, float posY) {
    float zoom = mValues[0];
    float scaleMax = mCurrentBitmapType == TYPE_QUARTER ? 2 * mScaleMaxGesture : mScaleMaxGesture;
    if (zoom >= scaleMax && zoomDiff >= 1) return;
    if (zoom <= mScaleMinGesture && zoomDiff <= 1) return;

    float maxZoom = Utils.clamp(zoomDiff * zoom, mScaleMinGesture, scaleMax);
    zoomDiff = maxZoom / zoom;

    float defaultTransY = calculateScaledOffset(mViewHeight, mBitmapHeight, mScaleDefault);
    float defaultTransX = calculateScaledOffset(mViewWidth, mBitmapWidth, mScaleDefault);

    boolean isRotationNormal = mActivity != null && (mActivity.getRotation() == 0 || mActivity.getRotation() == 2);

    // Map the focus point into the unrotated bitmap coordinates
    switch (getMediaItem().getOrientation()) {
      case 90: {
        float oldPosX = posX;
        posX = posY + (isRotationNormal ? defaultTransX : defaultTransY);
        posY = mViewWidth - oldPosX + (isRotationNormal ? defaultTransY : -defaultTransX);
        break;
      }

      case 180:
        // At 180 degrees the point is mirrored through the view centre into unrotated coordinates.
        posX = mViewWidth - posX;
        posY = mViewHeight - posY;
        break;

      case 270: {
        float oldPosX = posX;
        posX = mViewHeight - posY + (isRotationNormal ? -defaultTransY : defaultTransX);
        posY = oldPosX + (isRotationNormal ? -defaultTransX : -defaultTransY);
        break;
      }

      default:
        break;
    }

    // postScale about the mapped point keeps that bitmap point fixed while the scale changes.
    mDrawMatrix.postScale(zoomDiff, zoomDiff, posX, posY);
    mDrawMatrix.getValues(mValues);

    // After the first stable release, dropping to or below the threshold lifts the clamp, so the
    // next release snaps again.
    if (mFirstUpEventOccurred && !isZoomStable()) {
      mLimitPanning = false;
    }

    postInvalidate();
  }

  // Inner classes and interfaces
  // -------------------------------------------------------------------------------

  private static class AnimationValue {
    /**
     * Immutable snapshot of the animated values, used for begin and end points and for each
     * evaluated frame.
     */
    private final float mZoom;
    private final float mTransX;
    private final float mTransY;

    AnimationValue(float zoom, float transX, float transY) {
      mZoom = zoom;
      mTransX = transX;
      mTransY = transY;
    }

    /**
     * Exact comparison of all three fields; animateToStableZoom uses it to skip animations that
     * would not move anything.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof AnimationValue)) return false;

      AnimationValue that = (AnimationValue) o;
      return Float.compare(that.mZoom, mZoom) == 0 &&
          Float.compare(that.mTransX, mTransX) == 0 &&
          Float.compare(that.mTransY, mTransY) == 0;
    }

    public float getTransX() {
      return mTransX;
    }

    public float getTransY() {
      return mTransY;
    }

    public float getZoom() {
      return mZoom;
    }

    @Override
    public String toString() {
      return "AnimationValue{" +
          "mZoom=" + mZoom +
          ", mTransX=" + mTransX +
          ", mTransY=" + mTransY +
          '}';
    }
  }

  /**
   * Limits bitmap type arguments to the four constants during lint checks; nothing of it remains
   * at runtime.
   */
  @IntDef({TYPE_NONE, TYPE_THUMBNAIL, TYPE_QUARTER, TYPE_FULL})
  @Retention(RetentionPolicy.SOURCE)
  @interface BitmapType {
  }

  /**
   * Callbacks for taps on videos and 360 images, and for entering or leaving the pan-zoom state.
   */
  public interface Listener {
    void onClick();

    void onPanZoomStateChanged(boolean panZoomActive);
  }

}
