/*
 * Hosts the camera screen: it checks the device brand, asks for permissions, builds the Ui for the
 * current LaunchConfig and owns the Camera and the handler threads its pipeline runs on. onCreate
 * builds settings, orientation tracking and the Camera, then launchUi turns the intent into a
 * LaunchConfig and creates the Ui once permissions are held, either at once or later from
 * onRequestPermissionsResult. onStart starts five HandlerThreads and the NekoManager, and onStop
 * tears capture down, closes the image readers, joins those threads and closes the HDR and
 * portrait processors. The save dispatcher, processors, burst controller, NekoManager and OTA
 * coordinator are created lazily and reach the Camera through provider callbacks.
 */
package com.brivodor.klik;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.brivodor.klik.camera.BurstShotController;
import com.brivodor.klik.camera.CameraErrorResolver;
import com.brivodor.klik.camera.CaptureStateManager;
import com.brivodor.klik.camera.HandlerProvider;
import com.brivodor.klik.camera.ImageSaveDispatcherProvider;
import com.brivodor.klik.camera.PostProcessorProvider;
import com.brivodor.klik.live.CallbackManager;
import com.brivodor.klik.mediaprovider.MediaProviderManager;
import com.brivodor.klik.neko.NekoManager;
import com.brivodor.klik.neko.ota.LegacyOtaDisplayer;
import com.brivodor.klik.neko.ota.NekoOtaCoordinator;
import com.brivodor.klik.neko.ota.NekoOtaDisplayer;
import com.brivodor.klik.neko.sidecar.SidecarController;
import com.brivodor.klik.neko.sidecar.SidecarControllerFactory;
import com.brivodor.klik.portrait.PortraitProcessor;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.quateza.snapcam.filter.ClearSightImageProcessor;

public class MainActivity extends Activity {

	public static final String TAG = "KLIK";

	public static final String NEKO_INTENT = "essential.intent.action.START_NEKO";

	public static final String ESSENTIAL_HUB_PACKAGE = "com.brivodor.hub";
	private static final String BRAND_ESSENTIAL = "essential";
	private static final String ESSENTIAL_STORE_LINK = "https://shop.phonemaker.example/products/phone?utm_source=camera&utm_medium=app&utm_campaign=klik&utm_term=-&utm_content=app";

	/**
	 * Request codes that tell onRequestPermissionsResult which branch to take: the full camera
	 * set, or the geotag-only request from requestLocationPermission.
	 */
	private static final int REQUEST_PERMISSIONS_CAMERA = 1;
	private static final int REQUEST_PERMISSIONS_LOCATION_ONLY = 2;
	/**
	 * Bundle key under which onSaveInstanceState keeps mPermissionRequestInProgress, so a
	 * recreated activity does not send a second request while the system dialog is still up.
	 */
	private static final String BUNDLE_KEY_PERMISSIONS = "PERMISSION_REQUEST_IN_PROGRESS";
	/**
	 * Settings key that records that location was already added to a permission request, so
	 * checkCameraPermissions adds it only once.
	 */
	private static final String SETTINGS_ASKED_LOCATION_PERMISSION = "SETTINGS_ASKED_LOCATION_PERMISSION";

	private static final long FOLDER_CHECK_DELAY_MS = 1000;

	private static final boolean LOGGING = false;
	private static final boolean LEGACY_NEKO_OTA_FLOW = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;

	/**
	 * Every one of these must be granted for the UI to start; fine location is added to the
	 * request separately and a denial of it is not treated as critical.
	 */
	private static final String[] CAMERA_PERMISSIONS = {
			Manifest.permission.CAMERA,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.RECORD_AUDIO
	};

	private HandlerThread mBackgroundThread;
	private Handler mBackgroundHandler;

	private HandlerThread mMonitorThread;
	private Handler mMonitorHandler;

	private HandlerThread mSaverThread;
	private Handler mSaverHandler;

	private HandlerThread mProcessingThread;
	private Handler mProcessingHandler;

	/**
	 * Only the thread is kept, with no Handler; it is handed out as a HandlerThread through
	 * mHandlerProvider.
	 */
	private HandlerThread mDisplayAssistThread;

	private HdrProcessor mHdrProcessor;
	private PortraitProcessor mPortraitProcessor;
	private Ui mUi;
	private Camera mCamera;
	@Nullable
	private BurstShotController mBurstShotController = null;
	private OrientationManager mOrientation;
	private Settings mSettings;
	private VolumeKeyListener mVolumeKeyListener;
	private LocationProvider mLocationProvider;
	private ExecutorService mExecutorService;
	private ImageSaveDispatcher mImageSaveDispatcher;
	private LaunchConfig mLaunchConfig;

	private NekoManager mNekoManager;
	private CallbackManager mCallbackManager;

	/**
	 * Set by launchUi from checkCameraPermissions, or to true in onRequestPermissionsResult;
	 * onPause, onResume and onBackPressed touch the Ui only when it is true.
	 */
	private boolean mHavePermissions;
	private boolean mPermissionRequestInProgress = false;
	/**
	 * Guards startThreads and stopThreads so each runs once per start/stop cycle; onNewIntent also
	 * reads it to know whether mMonitorHandler exists.
	 */
	private boolean mThreadsStarted;
	private boolean mIsDogfoodDevice = false;
	private NekoOtaCoordinator mOtaCoordinator = null;
	private NekoOtaCoordinator.OtaListener mNekoOtaListener;
	private CleanupUncaughtExceptionHandler mPowerDownExceptionHandler = null;

	/**
	 * Each lookup reads the activity's current fields, so after stopThreads these return null
	 * until startThreads runs again. Camera callbacks share the background handler.
	 */
	private final HandlerProvider mHandlerProvider = new HandlerProvider() {
		@Override
		public Handler getBackgroundHandler() {
			return MainActivity.this.getBackgroundHandler();
		}

		@Override
		public Handler getCameraCallbackHandler() {
			return MainActivity.this.getBackgroundHandler();
		}

		@Override
		public HandlerThread getDisplayAssistThread() {
			return MainActivity.this.getDisplayAssistThread();
		}

		@Override
		public Handler getProcessingHandler() {
			return MainActivity.this.getProcessingHandler();
		}

		@Override
		public Handler getSaverHandler() {
			return MainActivity.this.getSaverHandler();
		}
	};

	/**
	 * Logs the remaining heap headroom in MiB (max minus used) and reposts itself every 1.5 s on
	 * the background handler. For example, total 200, free 50 and max 512 give used 150 and log
	 * 362. onResume starts it and onPause removes it.
	 */
	private Runnable mMemRunnable = new Runnable() {
		@Override
		public void run() {
			Runtime s_runtime = Runtime.getRuntime();
			long s_total = s_runtime.totalMemory() / (1024 * 1024);
			long s_free = s_runtime.freeMemory() / (1024 * 1024);
			long s_used = s_total - s_free;
			long s_max = s_runtime.maxMemory() / (1024 * 1024);
			Log.i(TAG, "memory stats: " + (s_max - s_used));
			getBackgroundHandler().postDelayed(mMemRunnable, 1500L);
		}
	};

	@SuppressWarnings("SameParameterValue")
	private void showToast(final String message, final int duration) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing())
					Toast.makeText(MainActivity.this, message, duration).show();
			}
		});
	}

	/**
	 * Turns off an attached NekoManager and stops the 360 mode's power-down step if that mode is
	 * showing. An IllegalStateException from the manager is taken to mean there is nothing to
	 * power down. It is called from onStop and from the uncaught-exception handler.
	 */
	private void powerDownNeko() {
		try {
			NekoManager manager = getNekoManager();
			// Power down an attached Neko
			if (!manager.isAttached()) return;
			manager.setPower(false);
			Neko360UiMode neko360UiMode = getNeko360UiMode();
			if (neko360UiMode != null) {
				neko360UiMode.stopPowerdown();
			}
		} catch (IllegalStateException e) {
			// Ignored: no Neko to power down
		}
	}

	@Nullable
	private Neko360UiMode getNeko360UiMode() {
		Ui ui = getUi();
		Ui.UiMode uiMode = null;
		if (ui != null) {
			uiMode = ui.getCurrentUiMode();
		}
		if (uiMode == null || !(uiMode instanceof Neko360UiMode)) {
			return null;
		}
		return (Neko360UiMode) uiMode;
	}

	public boolean hasLocationPermission() {
		return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
				PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Does nothing if the permission is already held; the answer is handled in the
	 * REQUEST_PERMISSIONS_LOCATION_ONLY branch of onRequestPermissionsResult.
	 */
	public void requestLocationPermission() {
		if (!hasLocationPermission()) {
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
					REQUEST_PERMISSIONS_LOCATION_ONLY);
		}
	}

	@SuppressLint("SwitchIntDef")
	@Override
	public void onAttachedToWindow() {
		overlaySecureCameraOverKeyguard();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Allow layout into the display cutout; the field is looked up by reflection
		if (Utils.hasNativeNotchSupport()) {
			try {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				Field layoutInDisplayCutoutMode = lp.getClass().
						getField("layoutInDisplayCutoutMode");
				// Writes the value through reflection because the field is looked up by name at
				// runtime; if it is missing or not accessible, the exception is swallowed and the
				// window keeps its default.
				layoutInDisplayCutoutMode.set(lp, 1);
			} catch (NoSuchFieldException | IllegalAccessException e) {
			}
		}

		// Check if the permissions request should still be in progress
		if (savedInstanceState != null) {
			mPermissionRequestInProgress = savedInstanceState.getBoolean(BUNDLE_KEY_PERMISSIONS);
		}

		mExecutorService = Executors.newCachedThreadPool();
		mSettings = new Settings(this);
		mLocationProvider = new LocationProvider(this);

		// The Camera gets the screen rotation from here, so this must be built before createCamera
		// is called below.
		mOrientation = new OrientationManager(this, 3);
		mOrientation.setListener(new OrientationManager.OrientationListener() {

			@SuppressLint("SwitchIntDef")
			@Override
			public void onOrientationChange(OrientationManager.ScreenOrientation orientation,
			                                int rotation) {
				// mCamera is read when the callback fires, so rotation changes reach whichever
				// Camera is current.
				mCamera.setScreenRotation(rotation);
				if (mUi != null) {
					mUi.onOrientationChange(orientation, rotation);
				}
			}
		});

		mCamera = createCamera(mOrientation.getRotation());
		// On a camera failure a long toast is shown only if the error code resolves to a message
		// (not -1), and the activity is finished on the UI thread, since the callback can arrive
		// on another thread.
		mCamera.setOnCameraFailedListener(new Camera.OnCameraFailedListener() {
			@Override
			public void onCameraFailed(@NonNull Camera camera,
			                           @CameraErrorResolver.StateErrorCode int errorCode) {

				Log.w(TAG, "Camera failed, finishing Activity");
				int errorMessage = CameraErrorResolver.resolveCameraErrorMessage(errorCode);
				if (errorMessage != -1) {
					showLongToast(errorMessage);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			}
		});

		// An installed hub package marks a dogfood device
		PackageManager packageManager = getPackageManager();
		try {
			// Only whether the lookup throws matters: a found package sets mIsDogfoodDevice,
			// NameNotFoundException clears it.
			packageManager.getPackageInfo(ESSENTIAL_HUB_PACKAGE, 0);
			mIsDogfoodDevice = true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			mIsDogfoodDevice = false;
		}

		Fabrics.configure(this);

		// The UI is built only on a matching brand; otherwise verifyIsEssentialDevice has already
		// opened the store page.
		if (verifyIsEssentialDevice()) {
			launchUi();
		}
	}

	/**
	 * Returns true when Build.BRAND equals BRAND_ESSENTIAL. Otherwise it starts an ACTION_VIEW
	 * intent for the store link and returns false. It is called from onCreate, onStart, onResume
	 * and onNewIntent, so each of those opens the link again on another brand.
	 */
	private boolean verifyIsEssentialDevice() {
		if (BRAND_ESSENTIAL.equals(Build.BRAND)) {
			return true;
		}

		Log.v(TAG, "Phone type: " + Build.DEVICE + " brand: " + android.os.Build.BRAND);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(ESSENTIAL_STORE_LINK));
		startActivity(intent);
		return false;
	}

	@Override
	protected void onDestroy() {
		if (mUi != null) {
			mUi.onDestroy();
		}
		if (mOrientation != null) {
			mOrientation.setListener(null);
		}
		if (mCamera != null) {
			mCamera.setOnCameraFailedListener(null);
		}
		super.onDestroy();
		mLocationProvider.release();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mVolumeKeyListener != null) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
					keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				event.startTracking();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (mVolumeKeyListener != null) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
					keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				return mVolumeKeyListener.onVolumeKeyLongPress(keyCode, event);
			}
		}

		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mVolumeKeyListener != null) {

			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
					keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				return mVolumeKeyListener.onVolumeKeyUp(keyCode, event);
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (verifyIsEssentialDevice()) {
			launchUi();

			// NekoManager.start needs mMonitorHandler, which exists only while the threads are
			// running; otherwise onStart starts it later.
			if (mThreadsStarted && isNekoMode()) {
				getNekoManager().start(mMonitorHandler);
			}
		}
	}

	/**
	 * True when the 360 mode is on screen or the launch config is a Neko or secure Neko launch.
	 */
	private boolean isNekoMode() {
		return getNeko360UiMode() != null
				|| (mLaunchConfig != null && (mLaunchConfig.isSecureNekoLaunchConfig()
				|| mLaunchConfig.isNekoLaunchConfig()));
	}

	@Override
	protected void onPause() {
		if (mHavePermissions) {
			mBackgroundHandler.removeCallbacks(mMemRunnable);
			if (mOrientation != null) {
				mOrientation.disable();
			}
			getUi().onPause();
		}
		super.onPause();
		// A secure launch finishes when paused while it still has window focus, so the activity
		// does not stay in the back stack.
		if (mLaunchConfig != null && mLaunchConfig.isSecureLaunchConfig() && hasWindowFocus()) {
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Cleared first so a later checkCameraPermissions can ask again, even when the request was
		// cancelled and returns early here.
		mPermissionRequestInProgress = false;
		if (permissions.length == 0) {
			return; // Request was cancelled
		}
		boolean criticalGranted = true;

		switch (requestCode) {
			case REQUEST_PERMISSIONS_CAMERA:
				// A denial counts only for permissions other than fine location. For example,
				// camera granted and read storage denied sets criticalGranted to false, while only
				// location denied still starts the UI.
				for (int index = 0; index < grantResults.length; ++index) {
					if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
						if (!Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[index])) {
							criticalGranted = false;
							break;
						}
					}
				}
				break;
			case REQUEST_PERMISSIONS_LOCATION_ONLY:
				// The geotag preference follows the answer for the single permission asked, and
				// the method returns without touching the UI.
				final String geotagPrefKey = getResources().getString(R.string.settings_key_geotag);
				mSettings.setBoolean(geotagPrefKey,
						grantResults[0] == PackageManager.PERMISSION_GRANTED);
				return;
			default:
				break;
		}
		// Without the critical permissions, the dialog either opens this app's system settings
		// page and finishes, or just finishes.
		if (!criticalGranted) {
			Log.e(TAG, "Critical permissions were not granted. Quitting!");
			final DialogInterface.OnClickListener onClickListener =
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent();
							intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.fromParts("package", getPackageName(), null));
							startActivity(intent);
							finish();
						}
					};

			final DialogInterface.OnClickListener onClickAbortListener =
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					};

			new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)

					.setMessage(String.format(getString(R.string.permission_message),
							getString(R.string.app_name_camera)))

					.setPositiveButton(R.string.permission_goto_settings_label, onClickListener)

					.setNegativeButton(android.R.string.no, onClickAbortListener)

					.show();
		} else {
			// Completes the launch that checkCameraPermissions deferred when it returned false.
			mHavePermissions = true;
			initUi();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (verifyIsEssentialDevice()) {
			if (mHavePermissions) {
				getUi().onResume();
				// These steps need the Ui and the handler threads, so they run only with
				// permissions on a matching brand.
				checkCameraFolder();
				mOrientation.enable();
				getBackgroundHandler().post(mMemRunnable);
				saveIncomplete360Video();
			}
		}

		// The handled intent is replaced with an empty one so a later launchUi call does not
		// process it again. While permissions are being asked for it is not handled yet: the UI
		// built from the answer still reads it.
		if (!mPermissionRequestInProgress) {
			setIntent(new Intent());
		}
	}

	/**
	 * Resumes saving a 360 video recorded in settings, on the executor. It runs only when
	 * settings, the Ui's media provider and bitmap managers, and the background handler all exist.
	 * The Ui is passed as bitmap consumer only if it implements that interface, else null.
	 */
	private void saveIncomplete360Video() {
		Ui ui = getUi();
		Settings settings = getSettings();
		MediaProviderManager mediaProviderManager = ui == null ? null : ui.getMediaProviderManager();
		Handler backgroundHandler = getBackgroundHandler();
		BitmapManager bitmapManager = ui == null ? null : ui.getBitmapManager();
		boolean enoughContext = settings != null && mediaProviderManager != null && backgroundHandler != null && bitmapManager != null;
		if (enoughContext) {
			NekoVideoSaver videoSaver = new NekoVideoSaver(settings, mediaProviderManager, mExecutorService, bitmapManager);
			videoSaver.save360VideoFromSettingsAsync(ui instanceof BitmapManager.BitmapConsumer ? (BitmapManager.BitmapConsumer) ui : null);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(BUNDLE_KEY_PERMISSIONS, mPermissionRequestInProgress);
	}

	@Override
	protected void onStart() {
		// attachPowerDownExceptionHandler and startThreads come before the Neko start below, which
		// posts to mMonitorHandler.
		mLocationProvider.startListening();
		attachPowerDownExceptionHandler();
		startThreads();
		if (isNekoMode()) {
			getNekoManager().start(mMonitorHandler);
			if (verifyIsEssentialDevice()) {
				// For a secure Neko launch the current Ui is destroyed and rebuilt so it matches
				// that config.
				if (mLaunchConfig.isSecureNekoLaunchConfig()) {
					if (mUi != null) {
						mUi.onDestroy();
					}
					mUi = null;
					launchUi();
				}
			}
		}

		// Creates the OTA coordinator again after onStop released it.
		getOtaCoordinator();
		overlaySecureCameraOverKeyguard();
		super.onStart();
	}

	@Override
	protected void onStop() {
		mLocationProvider.stopListening();
		// Powers down the Neko while the exception handler is still attached, then detaches it.
		powerDownNeko();
		detachPowerDownExceptionHandler();
		CaptureStateManager captureStateManager = CaptureStateManager.getInstance();
		// Capture is torn down, blocking, before the image readers close and stopThreads nulls the
		// handlers that mHandlerProvider hands out.
		captureStateManager.blockingTeardown(mCamera, ClearSightImageProcessor.getInstance());
		mCamera.getImageReaderRepository().close();
		stopThreads();
		if (mNekoManager != null) {
			mNekoManager.stop();
		}
		// The processors are closed and nulled so the lazy getters build new ones with current
		// settings on the next start; the save dispatcher and burst controller are kept.
		if (mPortraitProcessor != null) {
			mPortraitProcessor.close();
			mPortraitProcessor = null;
		}
		if (mHdrProcessor != null) {
			mHdrProcessor.close();
			mHdrProcessor = null;
		}
		// Only the non-legacy displayer holds a dialog to release.
		if (mNekoOtaListener != null && mNekoOtaListener instanceof NekoOtaDisplayer) {
			NekoOtaDisplayer otaDisplayer = (NekoOtaDisplayer) mNekoOtaListener;
			otaDisplayer.releaseDialog();
		}
		releaseNekoOtaCoordinator();
		super.onStop();
	}

	/**
	 * The handler is created once and reused; attach and detach are paired with onStart and onStop
	 * so an uncaught exception while visible still powers down the Neko.
	 */
	private void attachPowerDownExceptionHandler() {
		if (mPowerDownExceptionHandler == null) {
			mPowerDownExceptionHandler = new CleanupUncaughtExceptionHandler(new Runnable() {
				@Override
				public void run() {
					powerDownNeko();
				}
			});
		}
		if (!mPowerDownExceptionHandler.isAttached()) {
			mPowerDownExceptionHandler.attach();
		}
	}

	private void detachPowerDownExceptionHandler() {
		if (mPowerDownExceptionHandler != null && mPowerDownExceptionHandler.isAttached()) {
			mPowerDownExceptionHandler.detach();
		}
	}

	protected void startThreads() {
		if (mThreadsStarted) {
			return;
		}
		mThreadsStarted = true;

		mBackgroundThread = new HandlerThread("CameraBackground");
		mBackgroundThread.start();
		mBackgroundHandler = new Handler(mBackgroundThread.getLooper());

		mMonitorThread = new HandlerThread("MonitorBackground");
		mMonitorThread.start();
		mMonitorHandler = new Handler(mMonitorThread.getLooper());

		mSaverThread = new HandlerThread("CameraSaver");
		mSaverThread.start();
		mSaverHandler = new Handler(mSaverThread.getLooper());

		// The processing thread runs at urgent-display priority; the others use the default
		// priority.
		mProcessingThread = new HandlerThread("CameraProcessing", Process.THREAD_PRIORITY_URGENT_DISPLAY);
		mProcessingThread.start();
		mProcessingHandler = new Handler(mProcessingThread.getLooper());

		mDisplayAssistThread = new HandlerThread("CameraDisplayAssist");
		mDisplayAssistThread.start();
	}

	protected void stopThreads() {
		if (!mThreadsStarted) {
			return;
		}
		mThreadsStarted = false;

		// All loopers are asked to quit first so they wind down in parallel, and each is then
		// joined in turn. If a join is interrupted, the fields after it keep their old values
		// while mThreadsStarted is already false.
		mBackgroundThread.quitSafely();
		mMonitorThread.quitSafely();
		mSaverThread.quitSafely();
		mProcessingThread.quitSafely();
		mDisplayAssistThread.quitSafely();

		try {
			mBackgroundThread.join();
			mBackgroundThread = null;
			mBackgroundHandler = null;

			mMonitorThread.join();
			mMonitorThread = null;
			mMonitorHandler = null;

			mSaverThread.join();
			mSaverThread = null;
			mSaverHandler = null;

			mProcessingThread.join();
			mProcessingThread = null;
			mProcessingHandler = null;

			mDisplayAssistThread.join();
			mDisplayAssistThread = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void launchUi() {
		Intent intent = getIntent();
		// The OTA coordinator sees every launch intent before the launch type is checked.
		LaunchConfig launch = LaunchConfig.from(this, intent);

		NekoOtaCoordinator otaCoordinator = getOtaCoordinator();
		otaCoordinator.handleOtaBroadcast(intent);

		// For an OTA launch, query the OTA state if an update is mandatory; otherwise fall back
		// to the Neko config when Neko is attached and no update is in progress.
		if (launch.getLaunchType() == 6) {
			NekoManager nekoManager = getNekoManager();

			if (!otaCoordinator.isUpdateInProgress()) {
				if (otaCoordinator.isUpdateMandatory()) {
					otaCoordinator.queryOtaState();
				} else if (nekoManager.isAttached()) {
					launch = LaunchConfig.getNekoConfig(this);
				}
			}
		}

		// Relaunching with the same config of these types keeps the current UI
		if (launch.equals(mLaunchConfig)) {
			switch (launch.getLaunchType()) {
				case 2:
				case 3:
				case 4:
				case 5:
					return;
			}
		}
		mLaunchConfig = launch;
		mHavePermissions = checkCameraPermissions();
		if (mHavePermissions) {
			initUi();
		}
	}

	/**
	 * Reuses an existing Ui and only asks it for a fresh launch, with the screen locked to
	 * portrait.
	 */
	private void initUi() {
		if (getUi() == null) {
			setUi(new Ui(this));
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getUi().freshLaunch();
	}

	private void overlaySecureCameraOverKeyguard() {
		if (mLaunchConfig != null && mLaunchConfig.isSecureLaunchConfig()) {
			// Only allow the secure camera to be launched if it is explicitly stated it should be in the
			// launch config.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
	}

	/**
	 * Collects every missing camera permission and appends fine location on the first run only,
	 * persisting that before the request goes out. It returns true only when nothing is missing.
	 * Otherwise it sends at most one request at a time and returns false, and
	 * onRequestPermissionsResult continues the launch.
	 */
	private boolean checkCameraPermissions() {
		List<String> neededPermissions = new ArrayList<>(CAMERA_PERMISSIONS.length);
		for (String perm : CAMERA_PERMISSIONS) {
			int state = checkSelfPermission(perm);
			if (state != PackageManager.PERMISSION_GRANTED) {
				neededPermissions.add(perm);
			}
		}
		boolean haveUserSetting = mSettings.getBoolean(SETTINGS_ASKED_LOCATION_PERMISSION, false);
		if (!haveUserSetting && !hasLocationPermission()) {
			// Only prompt for location permission once
			neededPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
			mSettings.setBoolean(SETTINGS_ASKED_LOCATION_PERMISSION, true);
		}
		if (neededPermissions.isEmpty()) {
			return true;
		}
		if (!mPermissionRequestInProgress) {
			mPermissionRequestInProgress = true;
			requestPermissions(neededPermissions.toArray(new String[neededPermissions.size()]),
					REQUEST_PERMISSIONS_CAMERA);
		}
		return false;
	}

	public interface VolumeKeyListener {
		/**
		 * @param keyCode the value in event.getKeyCode().
		 * @param event   description of the key event.
		 * @return whether this event is consumed.
		 */
		boolean onVolumeKeyUp(int keyCode, KeyEvent event);

		/**
		 * @param keyCode the value in event.getKeyCode().
		 * @param event   description of the key event.
		 * @return whether this event is consumed.
		 */
		boolean onVolumeKeyLongPress(int keyCode, KeyEvent event);
	}

	@NonNull
	public Camera getCamera() {
		return mCamera;
	}

	@NonNull
	public BurstShotController getBurstShotController() {
		// Created on first use; createCamera calls this from onCreate, so the Camera and the save
		// dispatcher share one instance.
		if (mBurstShotController == null) {
			mBurstShotController = new BurstShotController();
		}
		return mBurstShotController;
	}

	@NonNull
	public HdrProcessor getHdrProcessor() {
		// Needs mUi to be set, because the bitmap manager comes from it; the dump flags are read
		// once, at creation.
		if (mHdrProcessor == null) {
			mHdrProcessor = new HdrProcessor(getImageSaveDispatcher(), mHandlerProvider,
					getUi().getBitmapManager(),
					mSettings.isHdrInputsDumpOn(),
					mSettings.isYuvDumpOn());
		}
		return mHdrProcessor;
	}

	@NonNull
	private PortraitProcessor getPortraitProcessor(@NonNull
			                                              ImageSaveDispatcher imageSaveDispatcher,
	                                              @NonNull
			                                              HandlerProvider handlerProvider) {
		// The arguments are used only when the processor is first built; later calls return the
		// cached one.
		if (mPortraitProcessor == null) {
			mPortraitProcessor = new PortraitProcessor(imageSaveDispatcher,
					handlerProvider,
					mSettings.isBayerPortrait(),
					mSettings.isPortraitRawImagesDumpOn(),
					mSettings.isYuvDumpOn());
		}
		return mPortraitProcessor;
	}

	@NonNull
	public ImageSaveDispatcher getImageSaveDispatcher() {
		// Created on first use from the Ui's bitmap and media provider managers, so the Ui must
		// exist by then; after that it lives as long as the activity.
		if (mImageSaveDispatcher == null) {
			Ui ui = getUi();
			mImageSaveDispatcher = new ImageSaveDispatcher(getContentResolver(),
					getBurstShotController(),
					CaptureStateManager.getInstance(),
					ui.getBitmapManager(),
					ui.getMediaProviderManager(),
					mExecutorService,
					CameraUiBase.getThumbnailSize(this));
		}
		return mImageSaveDispatcher;
	}

	@Override
	public void onBackPressed() {
		// With permissions the Ui gets first refusal; the default back handling runs only if it
		// returns false.
		if (mHavePermissions) {
			if (!getUi().onBackPressed()) {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	public void showToast(@StringRes int message) {
		showToast(getString(message));
	}

	public void showToast(String message) {
		showToast(message, Toast.LENGTH_SHORT);
	}

	public void showLongToast(@StringRes int message) {
		showToast(getString(message), Toast.LENGTH_LONG);
	}

	public LocationProvider getLocationProvider() {
		return mLocationProvider;
	}

	public int getRotation() {
		return mOrientation.getRotation();
	}

	public Ui getUi() {
		return mUi;
	}

	public void setUi(Ui ui) {
		mUi = ui;
	}

	public LaunchConfig getLaunchConfig() {
		return mLaunchConfig;
	}

	public void setVolumeKeyListener(VolumeKeyListener listener) {
		mVolumeKeyListener = listener;
	}

	@Nullable
	public Handler getBackgroundHandler() {
		return mBackgroundHandler;
	}

	public Handler getSaverHandler() {
		return mSaverHandler;
	}

	public Handler getProcessingHandler() {
		return mProcessingHandler;
	}

	/**
	 * Runs on the cached thread pool made in onCreate, not on a handler thread.
	 */
	public void runInBackground(Runnable runnable) {
		mExecutorService.execute(runnable);
	}

	public ExecutorService getExecutor() {
		return mExecutorService;
	}

	public Settings getSettings() {
		return mSettings;
	}

	@NonNull
	public NekoManager getNekoManager() {
		if (mNekoManager == null) {
			// Built lazily around the sidecar controller from the factory; the same instance is
			// kept for the life of the activity.
			SidecarController controller = SidecarControllerFactory.obtainSidecarController();
			mNekoManager = new NekoManager(controller);
		}
		return mNekoManager;
	}

	public void initCallbackManager() {
		mCallbackManager = new CallbackManager(this, mUi);
	}

	public boolean isDogfoodDevice() {
		return mIsDogfoodDevice;
	}

	public HandlerThread getDisplayAssistThread() {
		return mDisplayAssistThread;
	}

	private void releaseNekoOtaCoordinator() {
		// The listener is cleared before release so no callback reaches the displayer during or
		// after release.
		if (mOtaCoordinator != null) {
			mOtaCoordinator.setOtaListener(null);
			mOtaCoordinator.release();
			mOtaCoordinator = null;
		}
	}

	@NonNull
	private NekoOtaCoordinator getOtaCoordinator() {
		if (mOtaCoordinator == null) {
			mOtaCoordinator = new NekoOtaCoordinator(getApplicationContext(),
					getNekoManager());
			// Below Android O the legacy displayer is used; the listener is kept so onStop can
			// release its dialog.
			mNekoOtaListener = LEGACY_NEKO_OTA_FLOW
					? new LegacyOtaDisplayer(this)
					: new NekoOtaDisplayer(this);
			mOtaCoordinator.setOtaListener(mNekoOtaListener);
		}
		return mOtaCoordinator;
	}

	private void checkCameraFolder() {
		// Runs on the saver thread after a one-second delay and creates the fixed DCIM/Camera path
		// if it is missing; a failure is only logged.
		mSaverHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				File cameraFolder = new File("/mnt/sdcard/DCIM/Camera");
				if (!cameraFolder.exists()) {
					if (!cameraFolder.mkdirs()) {
						Log.e(TAG, "Could not create folder " +
								cameraFolder.getAbsolutePath());
					}
				}
			}
		}, FOLDER_CHECK_DELAY_MS);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for request code EDIT_REQUEST reach the camera roll mode only when it is current. All
		// other results go to the callback manager, if it was initialized.
		if (CameraRollUiMode.EDIT_REQUEST == requestCode) {
			// The returned data is read only on RESULT_OK.
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				Ui.UiMode uiMode = mUi.getCurrentUiMode();
				if (uiMode instanceof CameraRollUiMode) {
					((CameraRollUiMode) uiMode).handleEditResult(resultCode, uri);
				}
			}
		} else if (mCallbackManager != null) {
			mCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	@NonNull
	private Camera createCamera(int rotation) {
		CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
		CaptureStateManager captureStateManager = CaptureStateManager.getInstance();
		// These providers call the lazy getters only when the Camera asks, so the processors and
		// dispatcher are not built here, before the Ui exists.
		PostProcessorProvider postProcessorProvider = new PostProcessorProvider() {
			@Override
			public HdrProcessor getHdrProcessor() {
				return MainActivity.this.getHdrProcessor();
			}

			@Override
			public PortraitProcessor getPortraitProcessor() {
				return MainActivity.this.getPortraitProcessor(MainActivity.this.getImageSaveDispatcher(),
						mHandlerProvider);
			}
		};
		return new Camera(getApplicationContext(),
				captureStateManager,
				new ImageSaveDispatcherProvider() {
					@Override
					public ImageSaveDispatcher getImageSaveDispatcher() {
						return MainActivity.this.getImageSaveDispatcher();
					}
				},
				getBurstShotController(),
				cameraManager,
				mHandlerProvider,
				postProcessorProvider,
				rotation,
				mSettings.isPreviewFrameDumpOn());
	}
}
