package com.brivodor.klik;

import android.support.annotation.NonNull;

import com.brivodor.klik.camera.BurstShotController;
import com.brivodor.klik.camera.CaptureStateManager;
import com.brivodor.klik.camera.PostProcessorProvider;

/**
 * Creates the camera controller for a camera mode.
 */
public class CameraModeFactory {
	private static final String TAG = "KLIK>CameraModeFactory";
	
	private CameraModeFactory() {
		// no op
	}
	
	@NonNull
	public static CameraController instantiateMode(
			@NonNull MainActivity activity,
			@NonNull CaptureStateManager stateManager,
			@NonNull BurstShotController burstShotController,
			@NonNull PostProcessorProvider postProcessorProvider,
			@NonNull CameraUiMode cameraUiMode,
			@NonNull Camera camera,
			@NonNull CameraInfo mode,
			boolean captureOnLoad) {
		// Every video mode, slow-mo included, gets a VideoController, the only use of
		// captureOnLoad. All other modes, portrait and mono included, get a StillController.
		if (mode.isVideoMode()) {
			return new VideoController(activity, cameraUiMode, camera, mode, captureOnLoad);
		}
		return new StillController(
				activity,
				stateManager,
				burstShotController,
				postProcessorProvider,
				cameraUiMode,
				camera,
				mode
		);
	}
}
