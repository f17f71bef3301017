package com.pelronor.hybird.module.mdCameraAF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.widget.Button;

import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MDCameraAFTest {

	private Activity host;
	private MDWebview page;
	private MDCameraAF module;
	private ActivityController<CameraActivity> screen;

	@Before
	public void setUp() {
		Device.addCamera(true);
		host = Robolectric.buildActivity(Activity.class).setup().get();
		page = new MDWebview();
		module = new MDCameraAF(host, page);
	}

	@After
	public void tearDown() {
		module.clean();
		if (screen != null) {
			screen.destroy();
		}
	}

	/** A photo whose centre, the part that the frame keeps, is red on a blue ground. */
	private static Bitmap photo() {
		Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLUE);
		canvas.clipRect(328, 198, 1272, 1002);
		canvas.drawColor(Color.RED);
		return bitmap;
	}

	private void openScreen(String callbackId) {
		module.scan("{\"promptTitle\":\"请对准\",\"imageWidth\":800}", callbackId);
		screen = Device.startAsked(host);
	}

	private void after3s() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	private CallbackInfo answer(int count) throws InterruptedException {
		assertTrue(Device.waitFor(() -> page.callbacks.size() >= count));
		return page.callbacks.get(count - 1);
	}

	@Test
	public void scanReturnsTheCentreOfThePhotoAt800x503() throws Exception {
		openScreen("cb1");
		after3s();
		assertEquals(1, Device.shots(screen.get()));
		Device.photo(screen.get(), photo());

		CallbackInfo info = answer(1);
		assertEquals("cb1", info.callbackId);
		byte[] jpeg = Base64.decode(new JSONObject(info.data).getString("imageStr"), Base64.DEFAULT);
		Bitmap out = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(800, out.getWidth());
		assertEquals(503, out.getHeight());
		assertEquals(Color.RED, nearest(out.getPixel(4, 4)));
		assertEquals(Color.RED, nearest(out.getPixel(795, 498)));
	}

	private static int nearest(int pixel) {
		return Color.red(pixel) > Color.blue(pixel) ? Color.RED : Color.BLUE;
	}

	@Test
	public void scanWhileTheScreenIsUpTakesAnotherShotForTheNewestCallback() throws Exception {
		openScreen("cb1");
		module.scan("", "cb2");
		Device.idle();
		assertNull(shadowOf(host).getNextStartedActivity());
		after3s();
		after3s();
		assertEquals(2, Device.shots(screen.get()));
		Device.photo(screen.get(), photo());
		assertEquals("cb2", answer(1).callbackId);
	}

	@Test
	public void reScanShowsThePromptAndShootsAgainOnlyWhileTheScreenIsUp() {
		module.reScan("", "cb0");
		Device.idle();
		assertEquals(0, ShadowToast.shownToastCount());

		openScreen("cb1");
		after3s();
		int toasts = ShadowToast.shownToastCount();
		module.reScan("", "cb2");
		Device.idle();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		after3s();
		assertEquals(2, Device.shots(screen.get()));
	}

	@Test
	public void aFailedPhotoStillCallsThePageBackWithoutData() throws Exception {
		openScreen("cb1");
		Device.photo(screen.get(), null);
		CallbackInfo info = answer(1);
		assertEquals("cb1", info.callbackId);
		assertNull(info.data);
	}

	@Test
	public void confirmButtonsAreCountedFromOneInListOrder() throws Exception {
		String[] names = {"a", "b", "c"};
		int answers = 0;
		for (int n = 1; n <= 3; n++) {
			for (int i = 1; i <= n; i++) {
				StringBuilder buttons = new StringBuilder();
				for (int k = 0; k < n; k++) {
					buttons.append(k == 0 ? "" : ",").append('"').append(names[k]).append('"');
				}
				module.confirmCurrentPage("{\"title\":\"t\",\"msg\":\"m\",\"buttons\":[" + buttons + "]}", "cb" + n + i);
				press(names[i - 1]);
				CallbackInfo info = answer(++answers);
				assertEquals("cb" + n + i, info.callbackId);
				assertEquals("{\"buttonIndex\":" + i + "}", info.data);
			}
		}
	}

	@Test
	public void confirmWithoutParamsShowsCancelAndConfirm() throws Exception {
		module.confirmCurrentPage("", "cb");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getTitle() == null || shadowOf(dialog).getTitle().length() == 0);
		assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		press("确定");
		assertEquals("{\"buttonIndex\":2}", answer(1).data);
	}

	@Test
	public void confirmShowsOverTheCaptureScreenWhileItIsUp() {
		openScreen("cb1");
		module.confirmCurrentPage("", "cb2");
		Context context = ShadowAlertDialog.getLatestAlertDialog().getContext();
		while (!(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		assertSame(screen.get(), context);
	}

	/** Presses the button of the dialog on screen that bears this text. */
	static void press(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int which : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE}) {
			Button button = dialog.getButton(which);
			if (button != null && button.getVisibility() == Button.VISIBLE && text.contentEquals(button.getText())) {
				button.performClick();
				Device.idle();
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	@Test
	public void closeFinishesTheScreenAndCallsBack() throws Exception {
		openScreen("cb1");
		module.close("", "cb2");
		Device.idle();
		assertTrue(screen.get().isFinishing());
		assertEquals("cb2", answer(1).callbackId);
	}

	@Test
	public void theBackKeySendsGoBackAndFinishes() {
		openScreen("cb1");
		screen.get().onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		Device.idle();
		assertTrue(screen.get().isFinishing());
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("goback")));
	}

	@Test
	public void afterCleanAScanRegistersAgainAndItsPhotoComesBack() throws Exception {
		openScreen("cb1");
		module.close("", "cb2");
		Device.idle();
		screen.destroy();
		module.clean();
		assertFalse(MDCameraAF.cameraIsActive);

		openScreen("cb3");
		after3s();
		Device.photo(screen.get(), photo());
		assertEquals("cb3", answer(2).callbackId);
	}
}
