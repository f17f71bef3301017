/*
 * Shows a full-screen camera preview under a scan frame and takes a photo a few seconds after the
 * surface appears or after a remake broadcast arrives. onCreate sizes the frame and the preview,
 * picks MDCamera2 on Lollipop and later or MDCamera on older devices, and registers the local
 * receivers. The surface callback then binds the camera and schedules the first shot on mHandler.
 * Each bitmap from the camera goes through SavePhotoTask, which crops, scales, rotates, saves and
 * Base64-encodes it, broadcasts the result and restarts the preview. The static fields on
 * MDCameraAF are set and cleared here so the module can tell whether this screen is showing.
 */
package com.pelronor.hybird.module.mdCameraAF;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.module.mdCameraAF.camera.ICameraPhotoListener;
import com.pelronor.hybird.module.mdCameraAF.camera.IMDCamera;
import com.pelronor.hybird.module.mdCameraAF.camera.MDCamera;
import com.pelronor.hybird.module.mdCameraAF.camera.MDCamera2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class CameraActivity extends Activity {

	private Context mContext;
	private String params;
	private String callback;
	public static final String FLAG_DATA = "getPhoto"; //获得图片的flag
	public static final String FLAG_GOBACK = "goBack"; //goback的flag
	public static final int carmeraTaskCase = 1;



	/**
	 * Runs delayed shots on the thread that created the activity; they are posted with the
	 * activity as token, so removeCallbacksAndMessages(this) in onDestroy and surfaceDestroyed
	 * drops them.
	 */
	Handler mHandler = new Handler();
	IMDCamera mCamera;


	/**
	 * Counts failed takepicture calls; reTakePhoto retries only while it is below 3, and this
	 * class only ever increments it.
	 */
	AtomicInteger takePhotoErrorCount = new AtomicInteger(0);      //连续拍照失败的次数

	/**
	 * 资源变量
	 */
	private TextView textView;  //没有使用
	private RelativeLayout imgRelayout;
	private ImageView mQrLineView;
	private SurfaceView surfaceview;
	private SurfaceHolder holder;
	private View goBackView;
	private MsgReceiver remakeReceiver;   //接收remake广播
	private MsgReceiver closeReceiver;     //接收close广播

	private String promptTitle;
	/**
	 * Width in pixels of the final photo, 800 unless params sets imageWidth; SavePhotoTask derives
	 * the height from it.
	 */
	private int imageWidth;

	//截取照片与取景框的缩放比
	private static float widthScale = 0.59f ,highScale = 0.67f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// Published first so that MDCameraAF.scan sends remake instead of starting a second
		// activity, and so that confirmCurrentPage shows its dialogs over this screen; onDestroy
		// clears both.
		MDCameraAF.cameraIsActive = true;
		MDCameraAF.cameraActivity = this;
		mContext = getApplicationContext();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(MDResourcesUtil.getResLayoutID("demo_camera"));  //加载布局

		// Both receivers are registered on the local broadcast manager of the application context,
		// which is why onDestroy unregisters them through the same mContext.
		remakeReceiver = registerLocalReceiver(remakeReceiver, MDCameraAF.FLAG_REMAKE);

		closeReceiver = registerLocalReceiver(closeReceiver, MDCameraAF.FLAG_CLOSE);

		Intent intent = this.getIntent();  //1.获取intent
		if (intent != null) {
			params = intent.getStringExtra("params");   //2.获取intent的值

		}



		// Defaults are set before parsing, so a missing key, empty params or malformed JSON leaves
		// 800 and the default prompt in place.
		imageWidth = 800;
		promptTitle = "正在扫描...";


		if(!TextUtils.isEmpty(params)){
			try {
				JSONObject jsonObject = new JSONObject(params);
				promptTitle = jsonObject.optString("promptTitle", "正在扫描...");
				imageWidth = jsonObject.optInt("imageWidth", 800);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		imgRelayout = (RelativeLayout)findViewById(MDResourcesUtil.getResIdID("capture_crop_layout"));
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay();  //为获取屏幕宽、高

		int inth = d.getHeight();
		int intw = d.getWidth();
		MDModlueUtil.log("++++++++++" + MDResourcesUtil.px2dip(intw) + "+++++++++" + MDResourcesUtil.px2dip(inth) );
		// This local shadows the params field for the rest of onCreate. Example: a 1920x1080
		// display gives a 1132x723 frame (1920*0.59 and 1080*0.67, truncated). SavePhotoTask uses
		// the same two ratios to crop the photo.
		ViewGroup.LayoutParams params = imgRelayout.getLayoutParams();
		params.width = (int)(intw*widthScale);//宽度为屏幕的0.59
		params.height = (int)(inth*highScale);//高度为屏幕的0.67
		imgRelayout.setLayoutParams(params);
		surfaceview = (SurfaceView) this.findViewById(MDResourcesUtil.getResIdID("surfaceViwe"));
		goBackView = findViewById(MDResourcesUtil.getResIdID("capture_crop_back_ll"));

		// MDCamera2 is used only from API 21. Its surface takes the aspect ratio of the camera's
		// largest output size at full display height: a 4000x3000 largest size on a
		// 1080-pixel-high display gives a 1440x1080 surface. Older devices keep the layout size.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			mCamera = new MDCamera2(mHandler);
			mCamera.createCamera(this);


			ViewGroup.LayoutParams surfaceParams =  surfaceview.getLayoutParams();
			float wh = (float) ((MDCamera2)mCamera).getLargestWidth()/((MDCamera2)mCamera).getLargestHeight();
			surfaceParams.width = (int)(inth * wh);//按相机输出尺寸的宽高比
			surfaceParams.height = inth;//高度为屏幕高度
			surfaceview.setLayoutParams(surfaceParams);
		}else{
			mCamera = new MDCamera();
			mCamera.createCamera(this) ;

		}
		initListener();

		holder = surfaceview.getHolder();  //获取SurfaceHolder对象
		holder.setKeepScreenOn(true);  //保持屏幕常亮
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);  //设置Surface缓冲数据，SURFACE_TYPE_PUSH_BUFFERS表明该Surface不缓存自己的数据，而是由镜头提供的
		holder.addCallback(new MySurfaceCallback());
		mQrLineView = (ImageView) this.findViewById(MDResourcesUtil.getResIdID("capture_scan_line"));
		//动画设置,实现上下扫描
		TranslateAnimation mAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE,
				0f, TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.RELATIVE_TO_PARENT,
				0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.9f);

		// The scan line slides from the top to 90% of its parent's height in 1.5 s and back again,
		// endlessly, independent of the camera.
		mAnimation.setDuration(1500);
		mAnimation.setRepeatCount(Animation.INFINITE);
		mAnimation.setRepeatMode(Animation.REVERSE);
		mAnimation.setInterpolator(new LinearInterpolator());
		mQrLineView.setAnimation(mAnimation);

		onClickCenterToast();
	}

	/**
	 * Routes camera results to SavePhotoTask. The task gets the application context and the
	 * camera, not the activity, and imageWidth is read now, after params has been parsed.
	 */
	private void initListener() {
		mCamera.setICameraPhotoListener(new ICameraPhotoListener() {
			@Override
			public void onResultCameraBitmap(Bitmap bitmap) {
				new SavePhotoTask(mContext, imageWidth, mCamera).execute(bitmap);
			}
		});

		goBackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Creates and registers a receiver only when the one passed in is null and otherwise returns
	 * it unchanged, so calling this again cannot register a duplicate.
	 */
	private MsgReceiver registerLocalReceiver(MsgReceiver receiver, String action) {
		if (receiver == null) {
			receiver = new MsgReceiver();
			IntentFilter intentFilter = new IntentFilter(action);
			LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, intentFilter);
		}
		return receiver;
	}

	/** 广播接收器，接收remake与close广播 */
	private class MsgReceiver extends BroadcastReceiver {
		@Override
		//          接收得到的数据
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A remake shows the prompt again and schedules a new shot three seconds later; it
			// does not cancel a shot that is already pending.
			if(action.equals(MDCameraAF.FLAG_REMAKE)){
				onClickCenterToast();
				reTakePhoto();
			}else if(action.equals(MDCameraAF.FLAG_CLOSE)){
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Cleared here so MDCameraAF starts a new activity on the next scan.
		MDCameraAF.cameraIsActive = false;
		MDCameraAF.cameraActivity = null;
		try{
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(remakeReceiver);
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(closeReceiver);
		}catch(Exception e){
			MDModlueUtil.log(e.getMessage());
		}


		// Pending shots are dropped and the camera torn down after the receivers are gone, so
		// neither a late remake nor a scheduled shot can call takepicture on a released camera.
		mHandler.removeCallbacksAndMessages(this);
		mCamera.onActivityDestroy();

		MDModlueUtil.log("++++++++++++++onDestroy++++++++++++");

		if(mShootSound != null){
			mShootSound.release();
			mShootSound = null;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back sends goBack to the module before finishing; returning false reports the key as not
		// consumed.
		if(keyCode == KeyEvent.KEYCODE_BACK ){
			//返回键
			BroadCastTool.sendBroadcast(mContext.getApplicationContext(), MDCameraAF.FLAG_GOBACK);
			result = false;
			finish();
		}else{
			result = super.onKeyDown(keyCode, event);

		}
		return result;
	}

	/**
	 * Posts one shot three seconds from now with the activity as token. If takepicture fails while
	 * the count is below 3, it counts the failure and schedules another try. For example, starting
	 * at 0, failures seen at counts 0, 1 and 2 each schedule a retry, and a failure seen at 3 ends
	 * the chain.
	 */
	public void reTakePhoto(){

		mHandler.postAtTime(new Runnable() {
			@Override
			public void run() {
				boolean takeSuccess = mCamera.takepicture();
				MDModlueUtil.log("++++++++++++++takeSuccess++++++++++++" + takeSuccess + " errorCount " + takePhotoErrorCount.get());
				if(!takeSuccess && takePhotoErrorCount.get()<3){
					takePhotoErrorCount.addAndGet(1);
					reTakePhoto();
				}
			}
		}, this, SystemClock.uptimeMillis() + 3000);
	}


	private MediaPlayer mShootSound;


	public void onClickCenterToast(){
		//1.获取屏幕高度
		Display display = getWindowManager().getDefaultDisplay();
		int height = display.getHeight();
		Toast toast = Toast.makeText(this, promptTitle, Toast.LENGTH_LONG);
		// Places the toast a quarter of the display height below the top, e.g. 270 px on a
		// 1080-pixel-high display.
		toast.setGravity(Gravity.TOP, 0, height/4);//放在距屏幕顶部四分之一高度处
		toast.show();//显示信息
	}

	/**
	 * 自定义的回调函数
	 * 当surface变化的时候会调用这个回调函数  
	 */
	private final class MySurfaceCallback implements SurfaceHolder.Callback {

		/**
		 * 当surface大小改变的时候调用这个方法
		 */
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {

		}

		/**
		 * surface创建的时候调用这个方法
		 */
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// The first shot is scheduled only after the camera has been given the surface, and
			// each recreated surface schedules another shot.
			mCamera.onSurfaceCreate(holder);
			reTakePhoto();
		}

		/**
		 * surface销毁的时候调用这个方法
		 */
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Pending shots are removed before the camera lets go of the surface, so none of them
			// fires while no surface exists.
			mHandler.removeCallbacksAndMessages(CameraActivity.this);
			mCamera.onSurfaceDestroy();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
				
		// Every touch event, including move and up, asks the camera to focus.
		mCamera.autoFocus();

		return super.onTouchEvent(event);
	}

	/**
	 * PNG is lossless, so the quality value 100 does not change the bytes.
	 */
	public byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * Returns null for a null bitmap or on an IOException. Base64.DEFAULT inserts line breaks, and
	 * the replace strips them so the JPEG becomes one unbroken string for the JSON field.
	 */
	public static String bitmapToBase64(Bitmap bitmap) {
		String result = null;
		ByteArrayOutputStream baos = null;
		try {
			if (bitmap != null) {
				baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

				baos.flush();
				baos.close();
				byte[] bitmapBytes = baos.toByteArray();
				result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
				result = result.replaceAll("\r|\n", "");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (baos != null) {
					baos.flush();
					baos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}



	/**
	 * 保存diy picture
	 * @param bmp
	 */
	public static void saveImageToGallery(Context context, String imageName, Bitmap bmp) {
		String packageName =MDResourcesUtil.getPacageName();
		// This writes to a folder named after the package in the app's own external files folder,
		// which other apps cannot read. The fixed name overwrites the previous photo each time,
		// and write errors are only printed.
		File appDir = new File(context.getExternalFilesDir(null), packageName);
		// If the folder cannot be made, opening the file throws FileNotFoundException, which is
		// caught and printed.
		if (!appDir.exists()) {
			appDir.mkdir();
		}
		File file = new File(appDir, imageName);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Static, so it holds no reference to the activity; it keeps only the context and the camera
	 * and drops both after posting the result.
	 */
	static class SavePhotoTask extends AsyncTask<Bitmap, Void, JSONObject> {

		Context mContext;
		IMDCamera mCamera;
		int imageWidth;
		SavePhotoTask(Context context, int imageWidth, IMDCamera camera){

			this.mContext = context;
			this.imageWidth = imageWidth;
			this.mCamera = camera;
		}


		@Override
		protected JSONObject doInBackground(Bitmap... bitmaps) {
			JSONObject jsonObject = null;
			// With no bitmap, or on any exception below, the task returns null, and that null is
			// still broadcast and the preview still restarted.
			if(bitmaps!=null && bitmaps.length>=1){
				Bitmap b = bitmaps[0];
				try{
					int w = b.getWidth();
					int h = b.getHeight();
					MDModlueUtil.log("++++++++++++++" + w +  "++++++++++++" + h);
					// Keeps the centred 59% by 67% of the shot: a 4000x3000 bitmap becomes
					// 2360x2010, starting at (820, 495).
					int outWidth = (int)(w*widthScale);
					int outHeight = (int)(h*highScale);
					b = Bitmap.createBitmap(b, (w-outWidth)/2, (h-outHeight)/2, outWidth, outHeight);
					Matrix m = new Matrix();
					// The target is imageWidth wide at the 800:503 ratio (800x503 by default).
					int targWidth = imageWidth;
					int targHigh = imageWidth * 503 / 800;
					// Non-Samsung devices are rotated by 270 degrees, so the scale target is
					// swapped. The result is then upright at imageWidth wide.
					if(!"samsung".equals(Build.MANUFACTURER)){
						m.setRotate(270);
						targWidth = targHigh;
						targHigh = imageWidth;
					}
					Bitmap uploadBM = MDImageUtil.scale(b, targWidth, targHigh, true);
					w = uploadBM.getWidth();
					h = uploadBM.getHeight();
					// Applies the rotation matrix, which stays identity on Samsung devices, with
					// filtering; w and h are the scaled size, so the whole bitmap is used.
					uploadBM = Bitmap.createBitmap(uploadBM, 0, 0, w, h, m, true);
					String photoName = "photo1.jpg";

					saveImageToGallery(mContext, photoName, uploadBM);

					MDModlueUtil.log("bitmap++++++++++++" + uploadBM);
					if(b != null){
						try {
							jsonObject = new JSONObject();
							jsonObject.put("imageStr", bitmapToBase64(uploadBM));
						} catch (Exception e) {
							MDModlueUtil.log(e.getMessage());
						}

					}
				}catch (Exception e){
					MDModlueUtil.log(e.getMessage());
				}


			}
			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {

			// Runs on the main thread. The JSON, possibly null, goes out as a getPhoto broadcast,
			// the preview restarts for the next shot, and both references are cleared so the
			// finished task holds neither.
			BroadCastTool.sendBroadcast(jsonObject, mContext.getApplicationContext(), MDCameraAF.FLAG_DATA);
			mCamera.startPreview();

			this.mContext = null;
			this.mCamera = null;
		}
	}
}
