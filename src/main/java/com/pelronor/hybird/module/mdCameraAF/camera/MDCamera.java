package com.pelronor.hybird.module.mdCameraAF.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Implementation on the legacy android.hardware.Camera API; every method but createCamera,
 * onSurfaceCreate and startPreview expects camera to be open.
 */
public class MDCamera implements IMDCamera {

	
	private Camera camera;
	
	ICameraPhotoListener mICameraPhotoListener;

	@Override
	public void createCamera(Context ctx) {
		camera = Camera.open();
	}
	@Override
	public void autoFocus() {

		// Each call starts one focus pass; the callback cancels it so that a later call can focus
		// again.
		camera.autoFocus(new AutoFocusCallback() {

			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				camera.cancelAutoFocus();// 对焦后不取消对焦 无法进行二次对焦
			}
		});

	}
	
	@Override
	public void onSurfaceCreate(SurfaceHolder holder){
		// The camera is opened again when the surface comes back after onSurfaceDestroy.
		if (camera == null) {
			camera = Camera.open();
		}
		try {
			Parameters params = camera.getParameters();
			params.setJpegQuality(100);
			// Only a size that the device lists is set, as setParameters throws a RuntimeException
			// for any other; otherwise the device's own picture size stays.
			if (params.getSupportedPictureSizes().contains(camera.new Size(photoCutWidth, photoCutHigh))) {
				params.setPictureSize(photoCutWidth,photoCutHigh);
			}
			params.setFocusMode(Parameters.FOCUS_MODE_AUTO);// 自动聚焦模式
			params.setPreviewFrameRate(20);// 每秒显示20帧
			camera.setParameters(params);
			camera.setPreviewDisplay(holder);// 将Surface绑定到照相机
			camera.startPreview();// 将捕获的预览显示到Surface
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Releases the camera; onSurfaceCreate opens it again.
	 */
	@Override
	public void onSurfaceDestroy() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}
	
	private final class MyPictureCallback implements PictureCallback {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
		   
			// The JPEG is decoded twice: once in full to read its dimensions, then again with
			// sampling.
			Bitmap bitmap1 = Bytes2Bitmap(data);
			int scaleWidth = bitmap1.getWidth() / photoCutWidth;
			int scaleHigh = bitmap1.getHeight() / photoCutHigh;
			BitmapFactory.Options options=new BitmapFactory.Options();
			// Uses the larger integer ratio; a 3264x2448 shot gives 4 and 4, so inSampleSize is 4.
			// Ratios below 1 give 0, which the decoder treats as 1.
			options.inSampleSize = (scaleWidth > scaleHigh) ? scaleWidth : scaleHigh;
		    Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length,options);
			if(mICameraPhotoListener!=null){
				mICameraPhotoListener.onResultCameraBitmap(bm);
			}
			// Only the full-size decode is recycled; the sampled bitmap belongs to the listener.
			bitmap1.recycle();
		}
	}

	private final class MyShutterCallback implements ShutterCallback {
		@Override
		public void onShutter() {
					
		}
	}
	@Override
	public boolean takepicture() {	
		camera.takePicture(new MyShutterCallback(), null, new MyPictureCallback());
		return true;	
	}
	
	@Override
	public void startPreview() {
		// A photo may still be processed after the activity has released the camera.
		if (camera != null) {
			camera.startPreview();
		}
	}
	
	/**
	 * Returns null for an empty array; the caller dereferences the result without checking.
	 */
	public Bitmap Bytes2Bitmap(byte[] b) {
		if (b.length != 0) {
			return BitmapFactory.decodeByteArray(b, 0, b.length);
		} else {
			return null;
		}
	}

	@Override
	public void onActivityDestroy() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}
	@Override
	public void setICameraPhotoListener(ICameraPhotoListener mICameraPhotoListener) {
		this.mICameraPhotoListener=mICameraPhotoListener;
	}
}
