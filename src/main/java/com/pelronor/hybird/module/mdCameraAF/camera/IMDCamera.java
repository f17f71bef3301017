package com.pelronor.hybird.module.mdCameraAF.camera;

import android.content.Context;
import android.view.SurfaceHolder;

public interface IMDCamera {

	/**
	 * Target photo size; MDCamera requests it as the picture size when the device lists it, and
	 * both classes divide by it to compute a sample size.
	 */
	public static int  photoCutWidth=800;
	
	public static int  photoCutHigh=500;
	
	/**
	 * start Engine onCreate调用
	 */
	public void createCamera(Context ctx);

	/**
	 * camera auto focus
	 */
	public void autoFocus();

	/**
	 * 当surfaceCreate 时 会调用这个方法
	 * @param holder
	 */
	public void onSurfaceCreate(SurfaceHolder holder);

	/**
	 * 当surfaceDestroy 时 会调用这个方法
	 */
	public void onSurfaceDestroy();

	/**
	 * 拍照功能
	 */
	public boolean  takepicture();
	
	/**
	 * startPreview
	 */
	public void startPreview();

	/**
	 * activity Destroy
	 */
	public void onActivityDestroy();
	
	/**
	 * 设置拍照结果监听
	 */
	
	public void setICameraPhotoListener(ICameraPhotoListener mICameraPhotoListener);
}
