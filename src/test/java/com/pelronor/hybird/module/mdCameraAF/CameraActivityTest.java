package com.pelronor.hybird.module.mdCameraAF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;

import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

	private Activity host;
	private MDCameraAF module;

	@Before
	public void setUp() {
		Device.addCamera(true);
		host = Robolectric.buildActivity(Activity.class).setup().get();
		module = new MDCameraAF(host, new MDWebview());
	}

	@After
	public void tearDown() {
		module.clean();
		if (MDCameraAF.cameraActivity != null) {
			MDCameraAF.cameraActivity.finish();
			Device.idle();
		}
	}

	@Test
	public void scanOpensTheCaptureScreenWithItsFrame() {
		module.scan("{\"promptTitle\":\"请对准\",\"imageWidth\":800}", "cb1");
		ActivityController<CameraActivity> controller = Device.startAsked(host);
		CameraActivity activity = controller.get();

		assertTrue(MDCameraAF.cameraIsActive);
		assertEquals("请对准", ShadowToast.getTextOfLatestToast());
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		View frame = activity.findViewById(MDResourcesUtil.getResIdID("capture_crop_layout"));
		assertEquals((int) (activity.getWindowManager().getDefaultDisplay().getWidth() * 0.59f), frame.getLayoutParams().width);
		assertEquals((int) (activity.getWindowManager().getDefaultDisplay().getHeight() * 0.67f), frame.getLayoutParams().height);

		controller.destroy();
		assertFalse(MDCameraAF.cameraIsActive);
	}
}
