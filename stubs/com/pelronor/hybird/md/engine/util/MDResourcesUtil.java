package com.pelronor.hybird.md.engine.util;

import android.content.Context;

/**
 * Stand-in for the engine's resource helper: the id of a resource by its name in the app's
 * package, for the context that the engine hands it.
 */
public class MDResourcesUtil {

	private static Context sContext;

	public static void init(Context context) {
		sContext = context.getApplicationContext();
	}

	public static String getPacageName() {
		return sContext.getPackageName();
	}

	public static int getResLayoutID(String name) {
		return getId(name, "layout");
	}

	public static int getResIdID(String name) {
		return getId(name, "id");
	}

	public static int getResRawID(String name) {
		return getId(name, "raw");
	}

	public static int px2dip(int px) {
		float scale = sContext.getResources().getDisplayMetrics().density;
		return (int) (px / scale + 0.5f);
	}

	private static int getId(String name, String type) {
		return sContext.getResources().getIdentifier(name, type, getPacageName());
	}
}
