package com.pelronor.hybird.module.mdCameraAF.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The legacy camera, the one that CameraActivity takes below API 21, under ShadowCamera.
 */
@RunWith(RobolectricTestRunner.class)
public class MDCameraTest {

	@Test
	public void theSurfaceGetsTheParametersAndThePreviewAndATouchFocuses() {
		MDCamera camera = new MDCamera();
		camera.createCamera(RuntimeEnvironment.getApplication());
		Camera device = ReflectionHelpers.getField(camera, "camera");
		Camera.Parameters listed = device.getParameters();
		// Of the listed sizes 640 x 480 and 800 x 500, the camera is expected to pick 800 x 500,
		// the larger.
		listed.set("picture-size-values", "640x480,800x500");
		device.setParameters(listed);
		ShadowCamera shadow = shadowOf(device);
		SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder();
		camera.onSurfaceCreate(holder);

		Camera.Parameters params = device.getParameters();
		// The surface brings JPEG quality 100, the listed picture size and auto focus.
		assertEquals(100, params.getJpegQuality());
		assertEquals(800, params.getPictureSize().width);
		assertEquals(500, params.getPictureSize().height);
		assertEquals("auto", params.getFocusMode());
		assertSame(holder, shadow.getPreviewDisplay());
		assertTrue(shadow.isPreviewing());

		camera.autoFocus();
		assertTrue(shadow.hasRequestedAutoFocus());

		// The surface goes and comes back, as when the user leaves the screen and returns.
		camera.onSurfaceDestroy();
		assertTrue(shadow.isReleased());
		camera.onSurfaceCreate(holder);
		Camera reopened = ReflectionHelpers.getField(camera, "camera");
		assertTrue(shadowOf(reopened).isPreviewing());

		camera.onActivityDestroy();
		assertTrue(shadowOf(reopened).isReleased());
		// A photo that is still processed when the screen closes restarts no preview.
		camera.startPreview();
	}
}
