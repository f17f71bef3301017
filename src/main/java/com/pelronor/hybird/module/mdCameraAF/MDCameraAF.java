/*
 * Exposes the camera scan screen to web pages through MDModule. scan opens CameraActivity, or asks
 * it for a new shot if it is already showing, and the photo comes back as a getPhoto local
 * broadcast that is forwarded to the most recent scan callback. State is shared with
 * CameraActivity through the static cameraIsActive and cameraActivity fields and through local
 * broadcasts in both directions. reScan and close only broadcast, confirmCurrentPage shows a
 * dialog, and clean unregisters the receivers that scan registered.
 */
package com.pelronor.hybird.module.mdCameraAF;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.UIAlertParam;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MDCameraAF extends MDModule {

	public MDCameraAF(Context context, MDWebview webview) {
		super(context, webview);
	}

	public static final String FLAG_REMAKE = "remake"; //重新识别的flag
	public static final String FLAG_CLOSE = "close"; //关闭扫描的flag
	public static final String FLAG_DATA = "getPhoto"; //获得图片的flag
	public static final String FLAG_GOBACK = "goBack"; //goback的flag

	private MsgReceiver gobackReceiver;
	/**
	 * Overwritten by each scan call, so every later photo goes to the newest scan's callback; it
	 * is null until the first scan.
	 */
	private String getPhotoCallback;
	private MsgReceiver getPhotoReceiver;

	/**
	 * Written by CameraActivity in onCreate and onDestroy; read here to choose between starting
	 * the activity and sending remake.
	 */
	public static boolean cameraIsActive = false;

	public static  CameraActivity cameraActivity;



	/**
	 * 插件的功能方法，以下是一个扫描的方法
	 * @param params 功能方法的参数
	 * @param callback	回调方法
	 */
	public void scan(String params, String callback) {
		// Receivers are created on the first scan only and stay registered across repeated scans
		// until clean runs.
		getPhotoReceiver = registerLocalReceiver(getPhotoReceiver, MDCameraAF.FLAG_DATA);  //注册广播接收器

		gobackReceiver = registerLocalReceiver(gobackReceiver, MDCameraAF.FLAG_GOBACK);

		this.getPhotoCallback = callback;

		//扫描界面未显示时启动CameraActivity，已显示则发送remake广播重新拍照
		if(!cameraIsActive){
			Intent scanIntent = new Intent();
			scanIntent.setClass(mContext, CameraActivity.class);
			// params is passed through as is; CameraActivity reads promptTitle and imageWidth from
			// it.
			scanIntent.putExtra("params", params);

			mContext.startActivity(scanIntent);
		}else{
			try{
				// Exceptions while broadcasting are swallowed, so scan returns normally either
				// way; the callback is answered only when a photo arrives.
				BroadCastTool.sendBroadcast(mContext, MDCameraAF.FLAG_REMAKE);
			}catch(Exception e){

			}
		}
	}
	
	/**
	 * 插件的功能方法，以下是一个扫描的方法
	 * @param params 功能方法的参数
	 * @param callback	回调方法
	 */
	public void reScan(String params, String callback) {

		//扫描界面已显示时发送remake广播重新拍照
		if(cameraIsActive){		
				// Neither argument is used and no callback is answered; when the camera screen is
				// not showing, the call does nothing.
				BroadCastTool.sendBroadcast(mContext, MDCameraAF.FLAG_REMAKE);
		}
	}

	/**
	 * 显示MessageBox
	 * @param params
	 * @param callbackId
     */
	public void confirmCurrentPage(String params, final String callbackId) {

		UIAlertParam p = new UIAlertParam();
		if(!MDTextUtil.isEmpty(params)){
			// Empty params keep a default UIAlertParam; otherwise Gson fills it from the JSON.
			p  = MDGsonUtil.getInstance().fromJson(params, UIAlertParam.class);
		}

		// Uses the activity while it is showing so the dialog appears over the camera screen;
		// otherwise it uses the module's context.
		final Context context = cameraIsActive && cameraActivity != null ? cameraActivity : mContext;
		confirm(p, context, new OnAlertClickListener() {
			@Override
			public void onClick(int position) {
				CallbackInfo backInfo = new CallbackInfo();
				backInfo.callbackId = callbackId;
				Map<String, Integer> map = new HashMap<>();
				// Sends the 1-based index from confirm, e.g. {"buttonIndex":2} for the positive
				// button of a two-button dialog.
				map.put("buttonIndex", position);
				backInfo.data = MDGsonUtil.getInstance().toJson(map);
				excuteCallback(backInfo);
			}
		});
	}

	/**
	 * 插件的功能方法
	 * @param params
	 * @param callback
	 */
	public void close(String params, String callback) {
		

		
		// The callback is answered right after broadcasting, with no data and without waiting for
		// the activity to finish.
		BroadCastTool.sendBroadcast(mContext, MDCameraAF.FLAG_CLOSE);
		
		CallbackInfo backInfo = new CallbackInfo();
		backInfo.callbackId = callback;
		excuteCallback(backInfo);

	}

	private MsgReceiver registerLocalReceiver(MsgReceiver receiver, String action) {
		if (receiver == null) {
			receiver = new MsgReceiver();
			IntentFilter intentFilter = new IntentFilter(action);
			LocalBroadcastManager.getInstance(mContext.getApplicationContext()).registerReceiver(receiver, intentFilter);
		}
		return receiver;
	}
	
	
	/**
	 * 插件界面彻底关闭的时候会调用此方法
	 * 你可以在这里进行注销广播接收器等类似工作
	 */
	@Override
	public void clean() {
		super.clean();
		// Receivers are set back to null so that a later scan registers fresh ones.
		unregisterLocalReceiver(getPhotoReceiver);
		getPhotoReceiver = null;

		unregisterLocalReceiver(gobackReceiver);
		gobackReceiver = null;
	}

	/**
	 * 广播接收器，接收CameraActivity发出的getPhoto与goBack广播
	 */
	private class MsgReceiver extends BroadcastReceiver {

		@Override
//		接收得到的数据
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// goBack is only logged here.
			if(action.equals(FLAG_DATA)){
				handleReceiverData(intent, getPhotoCallback);
			}else if(action.equals(FLAG_GOBACK)){
				MDModlueUtil.log("goback广播执行中！！！");
			}
		}
	}

	/**
	 * 处理广播接收器接收到的数据
	 * @param intent
	 * @param callbackid
	 */
	private void handleReceiverData(Intent intent, String callbackid){

		if(callbackid != null){
			// The photo is read from the extra whose key is the same string as the action.
			String data = intent.getStringExtra(MDCameraAF.FLAG_DATA);
			excuteCallback(callbackid, data, null);
		}
	}

	/**
	 * 注销广播接收器
	 * @param receiver
	 */
	private void unregisterLocalReceiver(MsgReceiver receiver){
		  if(receiver != null){
			  LocalBroadcastManager.getInstance(mContext.getApplicationContext()).unregisterReceiver(receiver);
		  }
	}

	/**
	 * 基础弹出框
	 * @param param	弹出框参数
	 */

	public void confirm(final UIAlertParam param, Context context, final OnAlertClickListener callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		if (!TextUtils.isEmpty(param.title)) {
			builder.setTitle(param.title);
		}
		if (!TextUtils.isEmpty(param.msg)){
			builder.setMessage(param.msg);
		}

		// With no buttons the dialog gets 取消 and 确定. Positions are 1-based: a single button is
		// neutral and reports 1; two buttons are negative 1 and positive 2; three are negative 1,
		// neutral 2 and positive 3. A list longer than three adds no buttons.
		List<String> btns = param.buttons;
		if (btns == null || btns.size() == 0) {
			btns = new ArrayList<>();
			btns.add("取消");
			btns.add("确定");
		}

		if (btns.size() == 1) {
			builder.setNeutralButton(btns.get(0), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.onClick(1);
				}
			});
		}

		if (btns.size() == 2) {
			builder.setNegativeButton(btns.get(0), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.onClick(1);
				}
			});
			builder.setPositiveButton(btns.get(1), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.onClick(2);
				}
			});
		}

		if (btns.size() == 3) {
			builder.setNegativeButton(btns.get(0), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.onClick(1);
				}
			});
			builder.setNeutralButton(btns.get(1), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.onClick(2);
				}
			});
			builder.setPositiveButton(btns.get(2), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.onClick(3);
				}
			});
		}

		Dialog dialog = builder.create();
		// Touching outside the dialog does not dismiss it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

	}

	public interface OnAlertClickListener {
		/**
		 * 按钮点击回调，position从1开始
		 */
		void onClick(int position);
	}


}
