package com.pelronor.hybird.md.engine.webview;

import com.pelronor.hybird.md.engine.entity.CallbackInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the engine's page: it takes each callback that a module sends, in order.
 */
public class MDWebview {

	public final List<CallbackInfo> callbacks = new ArrayList<>();

	public void onCallback(String callbackId, String data) {
		CallbackInfo info = new CallbackInfo();
		info.callbackId = callbackId;
		info.data = data;
		callbacks.add(info);
	}
}
