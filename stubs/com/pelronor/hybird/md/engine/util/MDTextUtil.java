package com.pelronor.hybird.md.engine.util;

/**
 * Stand-in for the engine's text helper.
 */
public class MDTextUtil {

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}
}
