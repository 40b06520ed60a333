/*
 * Owns the activity's root layout and switches between numbered UI modes. It creates each mode
 * lazily, caches it by id and keeps a back stack of earlier mode ids. It forwards lifecycle calls,
 * back presses, orientation changes and default-display rotation changes to the current mode. It
 * is also the login callback, sending both success and cancel to the Neko mode. The constructor
 * builds the shared handler, media provider manager and bitmap manager that modes reach through
 * the getters. onBackPressed and the display listener use the current mode without a null check,
 * so freshLaunch or switchToMode must run first.
 */
package com.brivodor.klik;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Handler;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;

import com.brivodor.klik.live.CallbackManager;
import com.brivodor.klik.live.LiveStreamingException;
import com.brivodor.klik.mediaprovider.MediaProviderManager;
import com.brivodor.klik.neko.NekoManager;
import com.brivodor.klik.ui.AutoRotate;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.LinkedList;

public class Ui implements OrientationManager.OrientationListener, CallbackManager.LoginCallback {
    private static final String TAG = "KLIK>UI";
    private static final boolean LOGGING = false;

    /**
     * Lets lint check that only the listed mode ids reach methods annotated with UiModeId.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            MODE_CAMERA,
            MODE_CAMERA_ROLL,
            MODE_VIDEO,
            MODE_360,
            MODE_NEKO,
            MODE_NEKO_COOLDOWN,
    })
    @interface UiModeId {
    }
    // UI Mode Ids
    public static final int MODE_CAMERA = 0;
    public static final int MODE_CAMERA_ROLL = 1;
    public static final int MODE_VIDEO = 2;
    public static final int MODE_360 = 3;

    public static final int MODE_NEKO = 4;
    public static final int MODE_NEKO_COOLDOWN = 5;
    /**
     * MODE_MAX sizes the mode cache and must stay one above the highest id. MODE_NAMES is indexed
     * by the same ids, so a new mode needs a name at its index.
     */
    private static final int MODE_MAX = 6;
    /**
     * Marks that no mode has been attached yet; the switch log prints it as None.
     */
    private static final int MODE_NONE = -1;
    private static final String[] MODE_NAMES = {"Camera", "CameraRoll", "Video", "360Media", "Neko", "NekoCooldown"};

    private final MainActivity mActivity;
    private final ViewGroup mRootView;
    private final MediaProviderManager mMediaProviderManager;
    private final BitmapManager mBitmapManager;
    private final Handler mUiHandler;
    /**
     * Holds the default display's Surface rotation constant, kept current by mDisplayListener.
     */
    private int mDisplayRotation;
    private final DisplayManager mDisplayManager;
    /**
     * Ids of modes left with saveInBackStack set; pushed with addLast and popped with removeLast,
     * so last in, first out.
     */
    private final LinkedList<Integer> mBackStack;
    /**
     * Suppressed because the starting value MODE_NONE is not one of the annotated ids.
     */
    @SuppressLint("WrongConstant")
    @UiModeId
    private int mCurrentMode = MODE_NONE;
    private UiMode mCurrentUiMode;
    private UiMode[] mUiModes = new UiMode[MODE_MAX];
    private int mScreenRotation;

    public Ui(MainActivity activity) {
        mActivity = activity;
        // The handler binds to the constructing thread's looper. Managers, posted runnables and
        // display callbacks all run there.
        mUiHandler = new Handler();

        // Every mode attaches into and detaches from this single root, which becomes the
        // activity's content.
        mRootView = new CoordinatorLayout(activity);
        activity.setContentView(mRootView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mMediaProviderManager = new MediaProviderManager(mActivity, mUiHandler);
        mBitmapManager = new BitmapManager(mActivity, mUiHandler);
        mBackStack = new LinkedList<>();

        configureNfcBeamUriCallback();

        mDisplayManager = (DisplayManager) mActivity.getSystemService(Context.DISPLAY_SERVICE);
        mDisplayRotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        // Callbacks arrive on mUiHandler's thread; the listener is unregistered in onDestroy.
        mDisplayManager.registerDisplayListener(mDisplayListener, mUiHandler);
    }

    private void configureNfcBeamUriCallback() {
        final NfcAdapter.CreateBeamUrisCallback beamUrisCallback = new NfcAdapter.CreateBeamUrisCallback() {
            @Override
            public Uri[] createBeamUris(NfcEvent event) {
                // Checked when a beam starts, so it follows whichever mode is current then. Null
                // means there is nothing to share.
                if (mCurrentUiMode != null && mCurrentUiMode instanceof NfcAdapter.CreateBeamUrisCallback) {
                    return ((NfcAdapter.CreateBeamUrisCallback) mCurrentUiMode).createBeamUris(event);
                }
                return null;
            }
        };
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(mActivity);
        if (nfcAdapter != null) {
            nfcAdapter.setBeamPushUrisCallback(beamUrisCallback, mActivity);
        } else {
            // Devices without NFC skip registration and only log a warning.
            Log.w(TAG, "Unable to obtain default NfcAdapter");
        }
    }

    /**
     * @param uiModeId Indicate which uImode to switch to.
     * @param extras Extra Information passed to the ui module
     * @param saveInBackStack Indicate whether current ui mode needs to be saved to backStack
     */
    @SuppressLint("SwitchIntDef")
    private void switchToMode(@UiModeId int uiModeId, @Nullable Object extras, boolean saveInBackStack) {
        Log.i(TAG, "Switch mode " + (mCurrentMode >= 0 ? MODE_NAMES[mCurrentMode] : "None")
                + " --> " + MODE_NAMES[uiModeId] + " backstack - " + saveInBackStack);

        // Set proper screen lock orientation
        int lockOrientation;
        // The lock is applied even when the mode does not change. Camera and Neko modes stay
        // portrait, and media-viewing modes follow the user's rotation setting.
        switch (uiModeId) {
            case MODE_CAMERA:
            case MODE_NEKO:
            case MODE_NEKO_COOLDOWN:
                // locked to 0
                lockOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case MODE_CAMERA_ROLL:
            case MODE_VIDEO:
            case MODE_360:
                lockOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                break;
            default:
                lockOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
        }
        mActivity.setRequestedOrientation(lockOrientation);

        // Switching to the current mode skips detach, attach and the back-stack push, so its
        // extras are ignored.
        if (uiModeId != mCurrentMode) {
            // Pushes the mode being left. For example, going from Camera (0) to CameraRoll with
            // saving pushes 0, and a later back press pops 0.
            if (saveInBackStack) {
                // Save current mode in backStack
                mBackStack.addLast(mCurrentMode);
            }

            mCurrentMode = uiModeId;
            if (mCurrentUiMode != null) {
                // The old mode detaches before the new one attaches, so only one mode's views are
                // in the root at a time.
                mCurrentUiMode.detach(mRootView);
            }
            // 1. try get cached UI module first
            if (mUiModes[uiModeId] != null) {
                mCurrentUiMode = mUiModes[uiModeId];
            } else {
                switch (uiModeId) {
                    case MODE_CAMERA:
                        mCurrentUiMode = new CameraUiMode(mActivity, this);
                        break;
                    case MODE_CAMERA_ROLL:
                        mCurrentUiMode = new CameraRollUiMode(mActivity, this);
                        break;
                    case MODE_VIDEO:
                        mCurrentUiMode = new VideoUiMode(mActivity);
                        break;
                    case MODE_360:
                        mCurrentUiMode = new View360UiMode(mActivity, this);
                        break;
                    case MODE_NEKO:
                        mCurrentUiMode = new Neko360UiMode(mActivity, this);
                        break;
                    case MODE_NEKO_COOLDOWN:
                        mCurrentUiMode = new NekoCooldownUiMode(mActivity);
                        break;
                }
            }
            mCurrentUiMode.attach(mRootView, extras);
            // Gives the new mode the activity's current rotation at once instead of waiting for
            // the next orientation event.
            onOrientationChange(null, mActivity.getRotation());
        }
        Log.d(TAG, "Caching target UiMode of UiModeId " + uiModeId);

        // 2. Cache current ui mode
        mUiModes[uiModeId] = mCurrentUiMode;
    }

    /**
     * Clears the back stack and cached modes and starts again from the launch mode.
     */
    public void freshLaunch() {
        mBackStack.clear();
        LaunchConfig launchConfig = mActivity.getLaunchConfig();

        int launchUiModeId = MODE_NEKO;

        int launchType = launchConfig.getLaunchType();
        NekoManager nekoManager = mActivity.getNekoManager();
        boolean isNekoAvailable = nekoManager.isAttached() && !nekoManager.isThermalExceeded();
        boolean defaultNekoMode = isNekoAvailable && !nekoManager.getMandatoryFlag();
        // Launch types 0–6 open Neko only when Neko is attached, not over thermal limits and not
        // flagged mandatory, otherwise Camera. For example, type 3 opens Neko normally and Camera
        // when the thermal limit is exceeded. Types 7 and 8 keep MODE_NEKO without those checks,
        // type 9 forces Camera, and any other type throws.
        switch (launchType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                launchUiModeId = defaultNekoMode ? MODE_NEKO : MODE_CAMERA;
                break;
            case 7:
            case 8:
                break;
            case 9:
                launchUiModeId = MODE_CAMERA;
                break;
            default:
                throw new IllegalStateException("Unknown Launch Type");
        }
        Log.i(TAG, "Fresh launch with mode: " + MODE_NAMES[launchUiModeId]);
        // reset all ui-modes
        mUiModes = new UiMode[MODE_MAX];
        // Not saved, so the freshly cleared back stack stays empty.
        switchToMode(launchUiModeId, null, false);
    }

    public BitmapManager getBitmapManager() {
        return mBitmapManager;
    }

    /** Returns the UI mode currently being displayed. */
    public UiMode getCurrentUiMode() {
        return mCurrentUiMode;
    }

    public int getDisplayRotation() {
        return mDisplayRotation;
    }

    public MediaProviderManager getMediaProviderManager() {
        return mMediaProviderManager;
    }

    public Settings getSettings() {
        return mActivity.getSettings();
    }

    public Handler getUiHandler() {
        return mUiHandler;
    }

    /**
     * @return true if back press has been handled
     */
    public boolean onBackPressed() {
        // The current mode gets the first chance. Otherwise the last saved mode is restored if
        // media exists, else the app relaunches. With an empty stack, false is returned so the
        // activity handles the press.
        boolean handled = mCurrentUiMode.onBackPressed();
        if (!handled && !mBackStack.isEmpty()) {
            // try to load from media provider
            if (getMediaProviderManager().hasMedia()) {
                int prevMode = mBackStack.removeLast();
                // Restored without saving, so going back does not push the mode being left.
                switchToMode(prevMode, null, false);
            } else {
                freshLaunch();
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public void onCancel() {
        // Switches with saving, then relies on the current mode being Neko360UiMode for the cast.
        switchToMode(MODE_NEKO, null);
        ((Neko360UiMode) mCurrentUiMode).snapBackToLive();
    }

    /**
     * Releases the managers and the display listener registered in the constructor.
     */
    public void onDestroy() {
        mMediaProviderManager.onDestroy();
        mBitmapManager.onDestroy();
        mDisplayManager.unregisterDisplayListener(mDisplayListener);
    }

    @Override
    public void onError(LiveStreamingException exception) {
    }

    @Override
    public void onOrientationChange(OrientationManager.ScreenOrientation screenOrientation, int rotation) {
        // Swaps 90 and 270 degrees and leaves 0 and 180 unchanged. For example, 90 becomes 270
        // before it reaches the mode.
        if (rotation == 90) {
            rotation = 270;
        } else if (rotation == 270) {
            rotation = 90;
        }
        mScreenRotation = rotation;
        if (mCurrentUiMode != null) {
            mCurrentUiMode.onScreenRotationChanged(rotation);
        }
    }

    public void onPause() {
        if (mCurrentUiMode != null) {
            mCurrentUiMode.onPause();
        }
    }

    /**
     * After a resume, a Neko mode still in live mode is moved with changeToMode(1).
     */
    public void onResume() {
        if (mCurrentUiMode != null) {
            mCurrentUiMode.onResume();
            // Leave live mode when resuming
            if (mCurrentUiMode instanceof Neko360UiMode
                    && ((Neko360UiMode)mCurrentUiMode).mModeAdapter.isLiveMode()) {
                ((Neko360UiMode)mCurrentUiMode).changeToMode(1);
            }
        }
    }

    @Override
    public void onSuccess() {
        // Same path as onCancel: switch to Neko with saving, then snap back to live.
        switchToMode(MODE_NEKO, null);
        ((Neko360UiMode) mCurrentUiMode).snapBackToLive();
    }

    public void runOnUi(Runnable runnable) {
        // Always posts, so the runnable runs later even when called on the UI thread.
        mUiHandler.post(runnable);
    }

    /**
     * @param uiModeId Indicate which uImode to switch to.
     * @param extras Extra Information passed to the ui module
     */
    public void switchToMode(@UiModeId int uiModeId, @Nullable Object extras) {
        // The public entry point always saves the mode being left to the back stack.
        switchToMode(uiModeId, extras, true);
    }

    /**
     * A mode builds its views in attach and removes them in detach. onBackPressed returns true
     * when it consumed the press.
     */
    public interface UiMode extends AutoRotate {
        void attach(ViewGroup root, Object extras);

        void detach(ViewGroup root);

        void onDisplayRotationChanged(int rotation);

        void onPause();

        void onResume();

        boolean onBackPressed();
    }
    private final DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            // Do nothing
        }

        @Override
        public void onDisplayChanged(int displayId) {
            // Only the default display counts, and the mode is notified only when its rotation
            // actually changes, not on every display change.
            if (displayId == Display.DEFAULT_DISPLAY) {
                int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
                if (mDisplayRotation != rotation) {
                    mDisplayRotation = rotation;
                    mCurrentUiMode.onDisplayRotationChanged(mDisplayRotation);
                }
            }
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            // Do nothing
        }

    };
}
