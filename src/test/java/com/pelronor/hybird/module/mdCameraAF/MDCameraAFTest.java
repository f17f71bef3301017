/*
 * Drives MDCameraAF through its public calls and checks what the page and the device see: the
 * capture screen and its timed shot, the cropped photo, permission retries, confirm dialogs and
 * closing. Each test gets a fresh camera, host activity, page and module from setUp. tearDown
 * destroys whatever screen the test left open. Delays are run by idling the main looper through
 * pass and Device.waitFor.
 */
package com.pelronor.hybird.module.mdCameraAF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * The module's calls as the engine makes them: the stand-ins in stubs/ as the engine, Robolectric's
 * shadows and {@link Device} as the device.
 */
@RunWith(RobolectricTestRunner.class)
public class MDCameraAFTest {

	private Activity host;
	private MDWebview page;
	private MDCameraAF module;
	private ActivityController<CameraActivity> screen;

	@Before
	public void setUp() {
		// The camera and its permission must be registered before the module or any activity looks
		// for them.
		Device.addCamera();
		host = Robolectric.buildActivity(Activity.class).setup().get();
		page = new MDWebview();
		module = new MDCameraAF(host, page);
	}

	@After
	public void tearDown() {
		// tearDown runs even when a test fails, so the module is cleaned and any open screen
		// destroyed before the next test.
		module.clean();
		if (screen != null) {
			screen.destroy();
		}
	}

	private void openScreen(String callbackId) {
		module.scan("{\"promptTitle\":\"请对准\",\"imageWidth\":800}", callbackId);
		screen = Device.startAsked(host);
	}

	private void pass(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * count is 1-based: answer(2) waits up to 10 s for a second callback and returns it; the
	 * assert fails if it never comes.
	 */
	private CallbackInfo answer(int count) throws InterruptedException {
		assertTrue(Device.waitFor(() -> page.callbacks.size() >= count));
		return page.callbacks.get(count - 1);
	}

	/** A photo whose centre, the part that the frame keeps, is red on a blue ground. */
	private static Bitmap photo() {
		// The red rectangle spans x 328..1272 and y 198..1002, centred at (800, 600) on the 1600 x
		// 1200 photo.
		Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLUE);
		canvas.clipRect(328, 198, 1272, 1002);
		canvas.drawColor(Color.RED);
		return bitmap;
	}

	/**
	 * Loose thresholds tolerate the colour drift of JPEG compression.
	 */
	private static boolean red(int pixel) {
		return Color.red(pixel) > 200 && Color.blue(pixel) < 50;
	}

	@Test
	public void scanOpensTheScreenAndReturnsTheCentreOfThePhotoAtTheAskedWidth() throws Exception {
		module.scan("{\"promptTitle\":\"请对准\",\"imageWidth\":600}", "cb1");
		screen = Device.startAsked(host);
		CameraActivity activity = screen.get();
		assertTrue(activity.isResumed());
		assertTrue(MDCameraAF.cameraIsActive);
		assertEquals("请对准", ShadowToast.getTextOfLatestToast());
		View frame = activity.findViewById(MDResourcesUtil.getResIdID("capture_crop_layout"));
		// The crop frame is 59% of the display width and 67% of its height, truncated to whole
		// pixels.
		assertEquals((int) (activity.getWindowManager().getDefaultDisplay().getWidth() * 0.59f), frame.getLayoutParams().width);
		assertEquals((int) (activity.getWindowManager().getDefaultDisplay().getHeight() * 0.67f), frame.getLayoutParams().height);

		// The shot fires exactly 3000 ms after the surface appears: none at 2990 ms, one after 10
		// ms more.
		pass(2990);
		assertEquals(0, Device.shots(activity));
		pass(10);
		assertEquals(1, Device.shots(activity));
		Device.photo(activity, photo());
		CallbackInfo info = answer(1);
		assertEquals("cb1", info.callbackId);
		byte[] jpeg = Base64.decode(new JSONObject(info.data).getString("imageStr"), Base64.DEFAULT);
		Bitmap out = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// The asked imageWidth of 600 sets the width; red corner pixels show the crop stayed
		// inside the red rectangle.
		assertEquals(600, out.getWidth());
		assertEquals(377, out.getHeight());
		assertTrue(red(out.getPixel(4, 4)) && red(out.getPixel(595, 372)));
		// Saved where only the app reads it.
		assertTrue(new File(new File(activity.getExternalFilesDir(null), activity.getPackageName()), "photo1.jpg").exists());

		screen.destroy();
		screen = null;
		// cameraIsActive is read through the class, so it tracks the screen across module
		// instances; destroying the screen clears it.
		assertFalse(MDCameraAF.cameraIsActive);
	}

	@Test
	public void scanWhileTheScreenIsUpShootsAgainForTheNewestCallback() throws Exception {
		openScreen("cb1");
		// A second scan while the screen is up starts no new activity; over 6 s two shots fire,
		// and the photo answers the newest id, cb2.
		module.scan("", "cb2");
		pass(6000);
		assertNull(shadowOf(host).getNextStartedActivity());
		assertEquals(2, Device.shots(screen.get()));
		Device.photo(screen.get(), photo());
		assertEquals("cb2", answer(1).callbackId);
	}

	@Test
	public void reScanPromptsAndShootsAgainOnlyWhileTheScreenIsUp() {
		// Without a screen, reScan shows nothing; with one, it adds a toast to the opening prompt
		// and, 3 s later, a second shot.
		module.reScan("", "cb0");
		Device.idle();
		assertEquals(0, ShadowToast.shownToastCount());

		openScreen("cb1");
		pass(3000);
		module.reScan("", "cb2");
		Device.idle();
		assertEquals(2, ShadowToast.shownToastCount());
		pass(3000);
		assertEquals(2, Device.shots(screen.get()));
	}

	@Test
	public void withoutCameraPermissionTheShotIsTriedThreeMoreTimes() {
		// With the permission denied, opening shows the permission toast, and over 30 s the failed
		// take is logged four times: the first try and three retries.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		openScreen("cb1");
		assertEquals("请您打开应用拍照权限", ShadowToast.getTextOfLatestToast());
		pass(30000);
		assertEquals(4, ShadowLog.getLogs().stream().filter(log -> log.msg.contains("takeSuccess++++++++++++false")).count());
	}

	@Test
	public void aFailedPhotoStillCallsThePageBackWithoutData() throws Exception {
		openScreen("cb1");
		// A null bitmap still answers the scan's callback, with null data.
		Device.photo(screen.get(), null);
		CallbackInfo info = answer(1);
		assertEquals("cb1", info.callbackId);
		assertNull(info.data);
	}

	/** Presses the button of the dialog on screen that bears this text. */
	private static void press(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int which : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE}) {
			Button button = dialog.getButton(which);
			if (button.getVisibility() == View.VISIBLE && text.contentEquals(button.getText())) {
				button.performClick();
				// Idling runs the click's follow-up work on the main looper before the caller
				// checks the page.
				Device.idle();
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	@Test
	public void confirmButtonsAreCountedFromOneInListOrder() throws Exception {
		String[] lists = {"\"a\"", "\"a\",\"b\"", "\"a\",\"b\",\"c\""};
		int answers = 0;
		for (int n = 1; n <= 3; n++) {
			for (int i = 1; i <= n; i++) {
				// Ids like cb32 name the list size and the button; pressing the i-th label must
				// answer buttonIndex i, counting from 1.
				module.confirmCurrentPage("{\"title\":\"t\",\"msg\":\"m\",\"buttons\":[" + lists[n - 1] + "]}", "cb" + n + i);
				press(String.valueOf((char) ('a' + i - 1)));
				CallbackInfo info = answer(++answers);
				assertEquals("cb" + n + i, info.callbackId);
				assertEquals("{\"buttonIndex\":" + i + "}", info.data);
			}
		}
	}

	@Test
	public void confirmWithoutParamsShowsCancelAndConfirm() throws Exception {
		// Empty params give an untitled dialog with a negative and a confirm button; confirm
		// answers buttonIndex 2.
		module.confirmCurrentPage("", "cb");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(0, shadowOf(dialog).getTitle().length());
		assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		press("确定");
		assertEquals("{\"buttonIndex\":2}", answer(1).data);
	}

	@Test
	public void confirmShowsOverTheCaptureScreenWhileItIsUp() {
		openScreen("cb1");
		module.confirmCurrentPage("", "cb2");
		Context context = ShadowAlertDialog.getLatestAlertDialog().getContext();
		// The dialog's context can be a wrapper around the activity; unwrapping reaches the
		// activity it was built on.
		while (!(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		assertSame(screen.get(), context);
	}

	@Test
	public void closeFinishesTheScreenAndCallsBack() throws Exception {
		openScreen("cb1");
		// close finishes the screen and answers the close call's own id, cb2, not the scan's cb1.
		module.close("", "cb2");
		Device.idle();
		assertTrue(screen.get().isFinishing());
		assertEquals("cb2", answer(1).callbackId);
		// The shot due 3 s after the surface appeared is dropped with the screen.
		screen.destroy();
		screen = null;
		pass(3000);
		assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("takeSuccess")));
	}

	@Test
	public void theBackViewAndTheBackKeyClose() {
		openScreen("cb1");
		screen.get().findViewById(MDResourcesUtil.getResIdID("capture_crop_back_ll")).performClick();
		assertTrue(screen.get().isFinishing());
		// The back key comes after the back view has already finished the screen; the goback log
		// shows the key was still handled.
		screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, null);
		Device.idle();
		assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("goback")));
	}

	@Test
	public void afterCleanAScanRegistersAgainAndItsPhotoComesBack() throws Exception {
		openScreen("cb1");
		// After the screen is destroyed and the module cleaned, a new scan must still route its
		// photo to cb2.
		screen.destroy();
		module.clean();

		openScreen("cb2");
		pass(3000);
		Device.photo(screen.get(), photo());
		assertEquals("cb2", answer(1).callbackId);
	}
}
