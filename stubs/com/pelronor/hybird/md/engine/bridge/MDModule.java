package com.pelronor.hybird.md.engine.bridge;

import android.content.Context;

import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * Stand-in for the hybrid engine's module base class (the host program that loads this module):
 * only the members that the module calls. Callbacks go straight to the page, the MDWebview.
 */
public class MDModule {

	protected Context mContext;
	private MDWebview mWebview;

	public MDModule(Context context, MDWebview webview) {
		this.mContext = context;
		this.mWebview = webview;
		// The engine hands the resource helper its context; this stand-in does it here.
		MDResourcesUtil.init(context);
	}

	public void excuteCallback(CallbackInfo info) {
		mWebview.onCallback(info.callbackId, info.data);
	}

	/**
	 * The third argument is not used by this module, which passes null.
	 */
	public void excuteCallback(String callbackId, String data, String extra) {
		mWebview.onCallback(callbackId, data);
	}

	public void clean() {
	}
}
