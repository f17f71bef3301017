/*
 * Wraps LocalBroadcastManager so intents reach only receivers in this app's process; a payload,
 * when given, travels as JSON text.
 */
package com.pelronor.hybird.module.mdCameraAF;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;

/**
 * Local broadcasts between the module and CameraActivity.
 */
public class BroadCastTool {

	public static void sendBroadcast(Context context, String action) {
		sendBroadcast(null, context, action);
	}

	/**
	 * 发送本地广播，json不为空时作为FLAG_DATA的字符串附带
	 */
	public static void sendBroadcast(JSONObject json, Context context, String action) {
		Intent intent = new Intent(action);
		if (json != null) {
			// Receivers get a String, not a JSONObject, and must parse FLAG_DATA back themselves.
			intent.putExtra(MDCameraAF.FLAG_DATA, json.toString());
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
