package com.pelronor.hybird.module.mdCameraAF;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.SoundPool;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.module.mdCameraAF.camera.ICameraPhotoListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * The camera device's part under Robolectric, for the tests and the example: camera "0", the
 * CAMERA permission, a surface with a frame, and the photo handed to the camera's listener.
 */
class Device {

	/**
	 * Registers camera "0" and grants CAMERA; a test that needs the permission denied must deny it
	 * after this call.
	 */
	static void addCamera() {
		CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics sc = shadowOf(c);
		sc.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1600, 1200));
		sc.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
		sc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
				.addOutputSize(0x21, new Size(1600, 1200)) // the HAL blob format behind JPEG
				.addOutputSize(new Size(1280, 960)).build());
		CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
		shadowOf(manager).addCamera("0", c);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	/** Starts the CameraActivity that the host was asked for, and gives it its surface. */
	static ActivityController<CameraActivity> startAsked(Activity host) {
		Intent intent = shadowOf(host).getNextStartedActivity();
		ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
		CameraActivity activity = controller.get();
		SurfaceView view = activity.findViewById(MDResourcesUtil.getResIdID("surfaceViwe"));
		// Each callback that the screen registered is told of a surface by hand, with Holder
		// giving it a real Surface and a 1080 x 1920 frame.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(new Holder());
		}
		// Runs what the surface callbacks posted, so the camera is set up before the controller is
		// returned.
		idle();
		return controller;
	}

	/** How many shots the camera has taken: each plays the shutter sound. */
	static int shots(CameraActivity activity) {
		// Reads the camera's private fields by name, so renaming mSoundPool or camera_click breaks
		// this count. A shot that plays no sound is not counted.
		SoundPool pool = ReflectionHelpers.getField(activity.mCamera, "mSoundPool");
		return shadowOf(pool).getResourcePlaybacks(MDResourcesUtil.getResRawID("camera_click")).size();
	}

	/** Hands the camera's listener a photo, as the camera does with its decoded JPEG. */
	static void photo(CameraActivity activity, Bitmap bitmap) {
		// The listener is taken by its field name, as with mSoundPool above.
		ICameraPhotoListener listener = ReflectionHelpers.getField(activity.mCamera, "mICameraPhotoListener");
		listener.onResultCameraBitmap(bitmap);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for up to 10 s of real time. */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is wall-clock time, not looper time. The final check is returned so callers
		// can assert it even after a timeout.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			idle();
			// The sleep gives work on other threads time to finish between idles.
			Thread.sleep(10);
		}
		return condition.getAsBoolean();
	}

	/** A surface with a frame, which Robolectric's fake holder lacks. */
	static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
		private final Surface surface = new Surface(new SurfaceTexture(0));
		/**
		 * A portrait frame, wider than tall only if these two numbers are swapped.
		 */
		private final Rect frame = new Rect(0, 0, 1080, 1920);

		@Override
		public Surface getSurface() {
			return surface;
		}

		@Override
		public Rect getSurfaceFrame() {
			return frame;
		}
	}
}
