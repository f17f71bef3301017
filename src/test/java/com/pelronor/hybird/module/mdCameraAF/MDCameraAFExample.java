/*
 * Replays a script of engine calls against MDCameraAF in one Robolectric test, acting as the
 * device too. Each script line either drives the UI (a dialog press, the back key, a touch) or
 * invokes the module method of that name by reflection. After every line, actAsDevice opens any
 * screen the host was asked for and feeds each shutter sound a photo, and printCallbacks prints
 * the new callbacks. The screen, shots and printed fields carry that progress from line to line.
 */
package com.pelronor.hybird.module.mdCameraAF;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * The start: plays the engine, which calls MDCameraAF's methods by name, and the camera device,
 * under Robolectric. Run it with
 * mvn -q test -Dtest=MDCameraAFExample -Dcalls=calls.txt -Dphotos=a.jpg,b.jpg -Dout=out
 * (README.md). Each line of the calls file: method, callback id, params JSON; or press N, back,
 * touch.
 */
@RunWith(RobolectricTestRunner.class)
public class MDCameraAFExample {

	private final MDWebview page = new MDWebview();
	private Activity host;
	private ActivityController<CameraActivity> screen;
	private Deque<String> photos;
	private File out;
	private int shots;
	private int printed;

	@Test
	public void run() throws Exception {
		// Splitting an empty property yields one empty string; removing it leaves no photos rather
		// than a bad path.
		photos = new ArrayDeque<>(Arrays.asList(System.getProperty("photos", "").split(",")));
		photos.remove("");
		out = new File(System.getProperty("out", "target/photos"));
		out.mkdirs();
		Device.addCamera();
		host = Robolectric.buildActivity(Activity.class).setup().get();
		MDCameraAF module = new MDCameraAF(host, page);

		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			// A limit of 3 keeps params JSON that contains spaces whole in call[2]; a blank line
			// splits to a single empty token and is skipped.
			String[] call = line.trim().split("\\s+", 3);
			if (call[0].isEmpty()) {
				continue;
			}
			System.out.println("> " + line.trim());
			if (call[0].equals("press")) {
				press(Integer.parseInt(call[1]));
			} else if (call[0].equals("back")) {
				screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			} else if (call[0].equals("touch")) {
				long now = SystemClock.uptimeMillis();
				screen.get().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
			} else {
				// The engine's bridge: the module's public method of that name, with params and
				// callback id when it takes them.
				Method method = Arrays.stream(MDCameraAF.class.getMethods())
						.filter(m -> m.getName().equals(call[0])).findFirst().get();
				// Params come first and the callback id second, so "close cb2" becomes close("",
				// "cb2"); absent tokens become empty strings.
				if (method.getParameterCount() == 2) {
					method.invoke(module, call.length > 2 ? call[2] : "", call.length > 1 ? call[1] : "");
				} else {
					method.invoke(module);
				}
			}
			actAsDevice();
			printCallbacks();
		}
	}

	/** Starts the screen that scan asks for, lets 3 s pass, and hands each shot its photo. */
	private void actAsDevice() throws Exception {
		Device.idle();
		// Peeking leaves the intent for startAsked to take; a new screen restarts the shot count
		// because it has its own sound pool.
		if (shadowOf(host).peekNextStartedActivity() != null) {
			screen = Device.startAsked(host);
			shots = 0;
		}
		if (screen != null && MDCameraAF.cameraIsActive && !screen.get().isFinishing()) {
			// The screen takes its automatic shot 3 s after the surface appears, so any due shot
			// has fired before the shots are counted.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			while (shots < Device.shots(screen.get())) {
				shots++;
				if (photos.isEmpty()) {
					System.out.println("  (the camera shot, but -Dphotos has no photo left)");
					continue;
				}
				// The callback count before the photo lets waitFor stop as soon as that photo's
				// answer arrives, or after 10 s.
				int answers = page.callbacks.size();
				byte[] jpeg = Files.readAllBytes(Paths.get(photos.poll()));
				Device.photo(screen.get(), BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
				Device.waitFor(() -> page.callbacks.size() > answers);
			}
		}
		// A finished screen is destroyed and dropped so later lines don't drive it and the next
		// scan starts a fresh one.
		if (screen != null && screen.get().isFinishing()) {
			screen.destroy();
			screen = null;
			System.out.println("  (the capture screen closed)");
		}
	}

	/** Presses button n of the dialog on screen, counted from 1 as the dialog lays them out. */
	private void press(int n) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int which : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE}) {
			Button button = dialog.getButton(which);
			// Only visible buttons count, in negative, neutral, positive order: with just negative
			// and positive shown, press 2 clicks positive; a number beyond the visible count
			// clicks nothing.
			if (button.getVisibility() == View.VISIBLE && --n == 0) {
				button.performClick();
				return;
			}
		}
	}

	private void printCallbacks() throws Exception {
		// printed persists across script lines, so each callback is printed once.
		for (; printed < page.callbacks.size(); printed++) {
			CallbackInfo info = page.callbacks.get(printed);
			String data = info.data;
			if (data != null && data.contains("imageStr")) {
				String image = new JSONObject(data).getString("imageStr");
				byte[] jpeg = Base64.decode(image, Base64.DEFAULT);
				Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
				// The third callback overall, if it is for cb1, is saved as cb1-3.jpg; the printed
				// line shows the string's length and the decoded size instead of the Base64.
				File file = new File(out, info.callbackId + "-" + (printed + 1) + ".jpg");
				Files.write(file.toPath(), jpeg);
				data = "{\"imageStr\": " + image.length() + " chars, a " + bitmap.getWidth() + " x " + bitmap.getHeight()
						+ " JPEG} -> " + file;
			}
			System.out.println("  callback " + info.callbackId + " " + data);
		}
	}
}
