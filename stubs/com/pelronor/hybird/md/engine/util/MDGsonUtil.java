package com.pelronor.hybird.md.engine.util;

import com.google.gson.Gson;

/**
 * Stand-in for the engine's shared Gson.
 */
public class MDGsonUtil {

	private static final Gson GSON = new Gson();

	public static Gson getInstance() {
		return GSON;
	}
}
