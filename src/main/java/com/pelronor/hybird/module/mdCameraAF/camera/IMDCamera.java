package com.pelronor.hybird.module.mdCameraAF.camera;

import android.content.Context;
import android.view.SurfaceHolder;

public abstract interface IMDCamera {

	/**
	 * Target photo size; MDCamera requests it as the picture size when the device lists it, and
	 * both classes divide by it to compute a sample size.
	 */
	public static int  photoCutWidth=800;
	
	public static int  photoCutHigh=500;
	
	/**
	 * start Engine onCreate调用
	 */
	public abstract void createCamera(Context ctx);

	/**
	 * camera auto focus
	 */
	public abstract void autoFocus();

	/**
	 * 当surfaceCreate 时 会调用这个方法
	 * @param SurfaceHolder
	 */
	public abstract void onSurfaceCreate(SurfaceHolder SurfaceHolder);

	/**
	 * 当surfaceDestroy 时 会调用这个方法
	 */
	public abstract void onSurfaceDestory();

	/**
	 * 拍照功能
	 */
	public abstract boolean  takepicture();
	
	/**
	 * startPreview
	 */
	public abstract void startPreview();

	/**
	 * activity Destroy
	 */
	public abstract void onActivityDestroy();
	
	/**
	 * 设置拍照结果监听
	 */
	
	public abstract void setICameraPhotoListener(ICameraPhotoListener mICameraPhotoListener);
}
