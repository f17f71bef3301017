package com.pelronor.hybird.md.engine.util;

import android.util.Log;

/**
 * Stand-in for the engine's module log.
 */
public class MDModlueUtil {

	public static void log(String msg) {
		Log.i("MDModule", String.valueOf(msg));
	}
}
