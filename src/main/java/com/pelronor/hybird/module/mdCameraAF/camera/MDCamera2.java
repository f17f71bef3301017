/*
 * Drives camera "0" through the camera2 API and hands each photo, downsampled toward the IMDCamera
 * target size, to the registered ICameraPhotoListener. createCamera must run first: it reads the
 * sensor's active array, sizes a JPEG ImageReader and loads the click sound. onSurfaceCreate opens
 * the device, MDStateCallback builds the preview request and a session holding both surfaces, and
 * mSessionStateCallBack stores that session and starts the repeating preview. takepicture sends a
 * still capture to the reader, whose listener posts an ImageSaver to mHandler to decode and
 * deliver the bitmap.
 */
package com.pelronor.hybird.module.mdCameraAF.camera;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.SoundPool;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Size;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.pelronor.hybird.md.engine.util.MDResourcesUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

@TargetApi(21)
public class MDCamera2 implements IMDCamera {

	String cameraid;
	private Size mPreViewSize;

	CaptureRequest.Builder mPreViewBuilder;

	CameraManager manager;

	CameraCharacteristics mCameraCharacteristics;

	ImageReader mImageReader;

	Context context;

	int largestWidth;

	int largestHeight;

	private int maxDigitalZoom;

	private Rect picRect;

	private Rect maxZoomrect;

	ICameraPhotoListener mICameraPhotoListener;
	
	CameraDevice cameraDevice;
	
	CameraCaptureSession mCameraSession;
	
	SoundPool mSoundPool;
	
	int soundId;
	Handler mHandler;

	/**
	 * Every device, session and image callback is delivered on mHandler, and ImageSaver runs there
	 * too.
	 */
	public MDCamera2(Handler mHandler) {
		this.mHandler = mHandler;
	}
	@Override
	public void createCamera(Context ctx) {
		context = ctx;
		manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
		// The id is fixed, so no other camera that the manager lists is ever chosen.
		cameraid = "0";
		try {
			mCameraCharacteristics = manager.getCameraCharacteristics(cameraid);
			maxZoomrect = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
			maxDigitalZoom = mCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM).intValue();
			// picRect starts as a copy of the whole active array, so the still capture's crop
			// region covers the full sensor.
			picRect = new Rect(maxZoomrect);
			StreamConfigurationMap map = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			// The reader takes the size that CompareSizeByArea ranks highest among the JPEG output
			// sizes.
			Size largest = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new CompareSizeByArea());
			mPreViewSize = map.getOutputSizes(SurfaceTexture.class)[0];
			largestWidth = largest.getWidth();
			largestHeight = largest.getHeight();
			// At most 5 images can be held at once; each is closed in ImageSaver.run to free its
			// slot.
			mImageReader = ImageReader.newInstance(largestWidth, largestHeight, ImageFormat.JPEG, 5);
			mImageReader.setOnImageAvailableListener(onImageAvailableListener, mHandler);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
		initSoundPool();
	}
	public int getLargestWidth() {
		return largestWidth;
	}
	public int getLargestHeight() {
		return largestHeight;
	}
	
	private void  initSoundPool(){
		//创建
		SoundPool.Builder spBuilder = new SoundPool.Builder();
		//同时在一个应用程序中播放的最大流数
		spBuilder.setMaxStreams(1);
		//对SoundPool中的流进行分类，如AudioManager.STREAM_MUSIC
		AudioAttributes.Builder attrBuilder=new AudioAttributes.Builder();
		attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
		spBuilder.setAudioAttributes(attrBuilder.build());
		//创建
		mSoundPool = spBuilder.build();
		// This relies on context, which createCamera sets before it calls initSoundPool.
		int rawId = MDResourcesUtil.getResRawID("camera_click");
		soundId=mSoundPool.load(context,rawId,1);
	}
	@Override
	public void autoFocus() {

	}
	@Override
	public void onSurfaceCreate(SurfaceHolder holder) {
		// Without the permission no device opens, so cameraDevice and mCameraSession stay null and
		// takepicture returns false.
		if (ActivityCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(context, "请您打开应用拍照权限", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			// Opening is asynchronous; the holder rides in MDStateCallback until onOpened.
			manager.openCamera(cameraid, new MDStateCallback(holder), mHandler);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Carries the SurfaceHolder from onSurfaceCreate into the open callback.
	 */
	class MDStateCallback extends CameraDevice.StateCallback {

		SurfaceHolder holder;

		MDStateCallback(SurfaceHolder holder) {
			this.holder = holder;
		}

		@Override
		public void onOpened(CameraDevice mCameraDevice) {
			// With a null holder, cameraDevice stays unset and no session is built.
			if (holder != null) {
				cameraDevice=mCameraDevice;
				try {
					mPreViewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
					mPreViewBuilder.addTarget(holder.getSurface());
					mPreViewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
					holder.getSurfaceFrame().set(0, 0, 2000, 2000);
					// Both surfaces are registered here because a capture request may only target
					// surfaces that belong to its session.
					cameraDevice.createCaptureSession(Arrays.asList(holder.getSurface(), mImageReader.getSurface()),mSessionStateCallBack,mHandler);
				} catch (CameraAccessException e) {
					e.printStackTrace();
				}
			}
		}
		@Override
		public void onDisconnected(CameraDevice cameraDevice) {

		}
		@Override
		public void onError(CameraDevice cameraDevice, int error) {

		}
	}
	
	@Override
	public void onSurfaceDestroy() {
		if (cameraDevice != null) {
			cameraDevice.close();
			cameraDevice = null;
		}
	}
	
	@Override
	public boolean takepicture() {	
		// These stay null until the device opens and the session is configured, and cameraDevice
		// is cleared again by onSurfaceDestroy.
		if(mCameraSession==null||cameraDevice==null){
			return false;
		}
		try {
			shootSound();
			CaptureRequest.Builder builder=mCameraSession.getDevice().createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			builder.addTarget(mImageReader.getSurface());
			// picRect equals the full active array, so no digital zoom is applied.
			builder.set(CaptureRequest.SCALER_CROP_REGION, picRect);
			builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
			// The JPEG is tagged with a fixed rotation of 90 degrees, whatever the device's
			// orientation.
			builder.set(CaptureRequest.JPEG_ORIENTATION, 90);
			// No capture callback is passed; the photo arrives only through the ImageReader
			// listener.
			mCameraSession.capture(builder.build(), null, mHandler);
			return true;
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public void startPreview() {

	}
	
	private CameraCaptureSession.StateCallback mSessionStateCallBack = new CameraCaptureSession.StateCallback() {
		@Override
		public void onConfigured(CameraCaptureSession cs) {
			try {
				mCameraSession = cs;
				// Builds the request from mPreViewBuilder, which onOpened has set before it
				// created the session.
				cs.setRepeatingRequest(mPreViewBuilder.build(), null, mHandler);
			} catch (CameraAccessException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
		}
	};
	
	private ImageReader.OnImageAvailableListener onImageAvailableListener=new ImageReader.OnImageAvailableListener() {
		@Override
		public void onImageAvailable(ImageReader reader) {
			// The image is acquired at once and decoded later on the same handler; ImageSaver then
			// closes it.
			mHandler.post(new ImageSaver(reader.acquireNextImage()));
		}
	};
	
	 public void shootSound() {
		mSoundPool.play(soundId, 1, 1, 0, 0, 1);
	}
	
	private class ImageSaver implements Runnable {
		 
	        Image image;
	 
	        public ImageSaver(Image image) {
	            this.image = image;
	        }
	 
	        @Override
	        public void run() {
	            try {
		        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
				byte[] buff = new byte[buffer.remaining()];
				buffer.get(buff);
				// Example: a 4000x3000 image gives 5 and 6, so inSampleSize is 6, which
				// BitmapFactory may round down to a power of two; an image narrower than 800 gives
				// 0, which decodes at full size.
				int scaleWidth = image.getWidth() / photoCutWidth;
				int scaleHigh = image.getHeight()  / photoCutHigh;
				BitmapFactory.Options options=new BitmapFactory.Options();
				// Uses the larger integer ratio, so the image is not decoded at full sensor size.
				options.inSampleSize = (scaleWidth > scaleHigh) ? scaleWidth : scaleHigh;
				Bitmap bm = BitmapFactory.decodeByteArray(buff, 0, buff.length,options);
				if(mICameraPhotoListener!=null){
					mICameraPhotoListener.onResultCameraBitmap(bm);
				}
				}catch (Exception e){
	                e.printStackTrace();
	            } finally {
	                // Closing in finally frees the reader slot even when decoding or the listener
	                // throws.
	                if (image != null) {
	                    image.close();
	                }
	            }
	        }
	    }
	@Override
	public void onActivityDestroy() {
		if (cameraDevice != null) {
			cameraDevice.close();
			cameraDevice = null;
		}
		// The reader is closed but the field keeps its reference.
		if (mImageReader != null) {
			mImageReader.close();
		}
		// This assumes createCamera has run; otherwise mSoundPool is null.
		mSoundPool.release();
	}
	@Override
	public void setICameraPhotoListener(ICameraPhotoListener mICameraPhotoListener) {
		this.mICameraPhotoListener=mICameraPhotoListener;
	}
}
